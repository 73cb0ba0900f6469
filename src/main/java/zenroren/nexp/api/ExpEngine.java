package zenroren.nexp.api;

import zenroren.nexp.core.ExpCompleter;
import zenroren.nexp.core.ExpSandbox;
import zenroren.nexp.core.ProgramCompiler;

import java.util.List;

/** The script engine: a sandbox configuration plus the fixed import catalogue. */
public final class ExpEngine {

    private final ExpSandbox sandbox;
    /**
     * Set by compile and complete; once set, importStatic throws, so every compiled program and
     * completion resolves against the same catalogue.
     */
    private boolean importsFrozen;

    /** @param apiPackages prefixes of the API packages scripts may obtain objects from */
    public ExpEngine(String... apiPackages) {
        this.sandbox = new ExpSandbox(apiPackages);
    }

    /**
     * Adds a class's public static methods and double constants as script-callable free
     * functions and names. Imports are frozen once {@code compile}/{@code complete} is first
     * called; importing after that throws.
     */
    public ExpEngine importStatic(Class<?>... classes) {
        if (importsFrozen) {
            throw new IllegalStateException("imports must be added before the engine compiles anything");
        }
        for (Class<?> c : classes) {
            sandbox.importStatic(c);
        }
        return this;
    }

    /** Compiles a script against this scope. */
    public ExpProgram compile(String source, ExpScope scope) {
        // Frozen before compiling, so a compile that throws still freezes the imports.
        importsFrozen = true;
        return ProgramCompiler.compile(sandbox, source, scope);
    }

    /** Completion candidates for the word at the caret. */
    public List<ExpCompletion> complete(String source, int caret, ExpScope scope) {
        importsFrozen = true;
        return ExpCompleter.complete(sandbox, source, caret, scope);
    }

    /** The free-function signatures (import catalogue) a script may call. */
    public List<String> functions() {
        // Listing the catalogue does not freeze imports; only compile and complete do.
        return ExpCompleter.functionLabels(sandbox);
    }

    /** The numeric constants every script may use by name. */
    public List<String> constants() {
        return ExpCompleter.constantNames(sandbox);
    }
}
