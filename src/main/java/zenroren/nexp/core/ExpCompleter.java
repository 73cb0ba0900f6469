/*
 * Builds completion candidates for the identifier under the caret by inspecting the text around
 * it. When the word follows a dot or "?.", the text before the dot is compiled with
 * ProgramCompiler.typeOfScriptResult to learn the receiver's static type, and that class's
 * reachable non-void methods are offered. Otherwise the candidates are the scope bindings,
 * imported constants, imported static functions and keywords. Matching is a case-insensitive
 * prefix test on the label, and results are sorted by kind, then label.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpCompletion;
import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpScope;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/** Static, type-aware completion over the script source. */
public final class ExpCompleter {

    private static final List<String> KEYWORDS =
            List.of("if", "else", "return", "var", "true", "false", "null", "and", "or");

    public static List<ExpCompletion> complete(ExpSandbox sandbox, String src, int caret, ExpScope scope) {
        // A negative or oversized caret acts as 0 or the end. The partial word is the run of
        // identifier characters ending at the caret: for "a + pri" with the caret at the end,
        // wordStart points at 'p' and partial is "pri".
        caret = Math.clamp(caret, 0, src.length());
        int wordStart = caret;
        while (wordStart > 0 && Tokenizer.isIdentPart(src.charAt(wordStart - 1))) {
            wordStart--;
        }
        String partial = src.substring(wordStart, caret).toLowerCase();
        int beforeWord = wordStart;
        // Whitespace between a dot and the word is skipped, so "p. x" still counts as member
        // completion.
        while (beforeWord > 0 && Character.isWhitespace(src.charAt(beforeWord - 1))) {
            beforeWord--;
        }
        List<ExpCompletion> out = new ArrayList<>();
        boolean afterDot = beforeWord > 0 && src.charAt(beforeWord - 1) == '.';
        if (afterDot) {
            int dot = beforeWord - 1;
            // For "?.", the receiver text ends before the '?', so the question mark is not
            // compiled as part of the receiver.
            if (dot > 0 && src.charAt(dot - 1) == '?') {
                dot--;
            }
            Class<?> owner = receiverClass(sandbox, src, dot, scope);
            if (owner != null) {
                addMembers(sandbox, owner, partial, wordStart, out);
            }
        } else {
            addNamesAndFunctions(sandbox, scope, partial, wordStart, out);
        }
        out.sort(Comparator.comparing(ExpCompletion::kind).thenComparing(ExpCompletion::label));
        return out;
    }

    /** Palette helper: the imported constant names, sorted. */
    public static List<String> constantNames(ExpSandbox sandbox) {
        return sandbox.constants().keySet().stream().sorted().toList();
    }

    /** Palette helper: every imported free-function signature, sorted. */
    public static List<String> functionLabels(ExpSandbox sandbox) {
        List<String> out = new ArrayList<>();
        SandboxMembers members = new SandboxMembers(sandbox);
        for (Class<?> imported : sandbox.imports()) {
            for (Method m : members.reachable(imported, true)) {
                out.add(signature(m));
            }
        }
        out.sort(null);
        return out;
    }

    private static void addNamesAndFunctions(
            ExpSandbox sandbox, ExpScope scope, String partial, int wordStart, List<ExpCompletion> out) {
        for (Map.Entry<String, ExpScope.Binding> e : scope.bindings().entrySet()) {
            addIfMatches(out, e.getKey(), e.getKey(), typeName(e.getValue()), ExpCompletion.Kind.INPUT, partial,
                    wordStart);
        }
        for (String c : sandbox.constants().keySet()) {
            // Every constant is labelled double because ExpSandbox.importStatic records only
            // double fields.
            addIfMatches(out, c, c, "double", ExpCompletion.Kind.CONSTANT, partial, wordStart);
        }
        SandboxMembers members = new SandboxMembers(sandbox);
        for (Class<?> imported : sandbox.imports()) {
            for (Method m : members.reachable(imported, true)) {
                // The label is the full signature, but only the name and an open parenthesis are
                // inserted, leaving the arguments to be typed.
                addIfMatches(out, signature(m), m.getName() + "(", typeName(m.getReturnType()),
                        ExpCompletion.Kind.FUNCTION, partial, wordStart);
            }
        }
        for (String k : KEYWORDS) {
            addIfMatches(out, k, k, "", ExpCompletion.Kind.KEYWORD, partial, wordStart);
        }
    }

    private static void addMembers(
            ExpSandbox sandbox, Class<?> owner, String partial, int wordStart, List<ExpCompletion> out) {
        // A zero-argument method is shown under SandboxMembers.beanPlainName when that returns a
        // name, or else under its own name, and is inserted without parentheses. The seen set
        // keeps only the first method per label, so methods mapping to the same label appear once.
        // Void methods are skipped because a member after a dot is used for its value.
        Set<String> seen = new HashSet<>();
        for (Method m : new SandboxMembers(sandbox).reachable(owner, false)) {
            if (m.getReturnType() == void.class) {
                continue;
            }
            String label;
            String insert;
            if (m.getParameterCount() == 0) {
                String plain = SandboxMembers.beanPlainName(m.getName());
                label = insert = plain != null ? plain : m.getName();
            } else {
                label = signature(m);
                insert = m.getName() + "(";
            }
            if (seen.add(label)) {
                addIfMatches(out, label, insert, typeName(m.getReturnType()), ExpCompletion.Kind.MEMBER, partial,
                        wordStart);
            }
        }
    }

    private static Class<?> receiverClass(ExpSandbox sandbox, String src, int dot, ExpScope scope) {
        // The member chain just before the dot is tried first, so in "x + p." the receiver is p;
        // if it does not compile to an object, as for a local declared earlier, the whole text
        // before the dot is tried.
        StaticType t = resultTypeOrNull(sandbox, src.substring(startOfMemberChain(src, dot), dot), scope);
        if (t == null || !t.isObj()) {
            t = resultTypeOrNull(sandbox, src.substring(0, dot), scope);
        }
        // A null-typed receiver yields nothing. Receivers typed any or string are completed
        // against String's members. Any other class is offered only if it lies in an accepted API
        // package.
        if (t == null || !t.isObj() || t.isNull()) {
            return null;
        }
        return (t.isAny() || t.isString()) ? String.class
                : sandbox.isApiClass(t.cls()) ? t.cls() : null;
    }

    private static StaticType resultTypeOrNull(ExpSandbox sandbox, String src, ExpScope scope) {
        // Blank text, as with a leading dot, gives no type without compiling anything.
        if (src.isBlank()) {
            return null;
        }
        // Partial source often fails to compile, and that failure just means no type is known.
        try {
            return ProgramCompiler.typeOfScriptResult(sandbox, src, scope);
        } catch (ExpException e) {
            return null;
        }
    }

    /**
     * Walks left over identifier characters, dots, '?' and balanced parentheses, stopping at the
     * first other character outside parentheses or after an unmatched '('. For "f(x + a.b(1)."
     * with end at the final dot, it passes ")1(b.a" and stops at the space, returning the index of
     * 'a'.
     */
    private static int startOfMemberChain(String src, int end) {
        int p = end;
        int depth = 0;
        while (p > 0) {
            char c = src.charAt(p - 1);
            if (c == ')') {
                depth++;
            } else if (c == '(') {
                if (depth == 0) {
                    return p;
                }
                depth--;
            } else if (depth == 0 && !Tokenizer.isIdentPart(c) && c != '.' && c != '?') {
                return p;
            }
            p--;
        }
        return p;
    }

    private static void addIfMatches(
            List<ExpCompletion> out, String label, String insert, String type,
            ExpCompletion.Kind kind, String partial, int wordStart) {
        if (label.toLowerCase().startsWith(partial)) {
            out.add(new ExpCompletion(label, insert, type, kind, wordStart));
        }
    }

    /**
     * Parameter names appear only when the class file retains them. Otherwise the simple type
     * names are used, e.g. max(double, double).
     */
    private static String signature(Method m) {
        var params = new StringJoiner(", ", m.getName() + "(", ")");
        for (Parameter p : m.getParameters()) {
            params.add(p.isNamePresent() ? p.getName() : typeName(p.getType()));
        }
        return params.toString();
    }

    /**
     * Number bindings are always shown as double, whatever class the binding reports.
     */
    private static String typeName(ExpScope.Binding b) {
        return b.isNumber() ? "double" : typeName(b.type());
    }

    private static String typeName(Class<?> c) {
        return c.getSimpleName();
    }
}
