/*
 * Drives the engine the way a host would, with one test per job. The jobs are opened packages and
 * static imports, positional and named runs, supplied values, expressions, statements, host
 * members, the sandbox, error offsets, used members, completion and the catalogue. Each test
 * shares one engine that imports Math and Funcs, and a scope with inputs p then x. Positional runs
 * therefore pass the Pet first and 3.0 second. The helpers compile afresh on each call, then run,
 * expect an ExpException, or keep only the completion labels.
 */
package zenroren.nexp;

import org.junit.jupiter.api.Test;
import zenroren.nexp.api.ExpCompletion;
import zenroren.nexp.api.ExpEngine;
import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpProgram;
import zenroren.nexp.api.ExpScope;
import zenroren.nexp.host.Funcs;
import zenroren.nexp.host.Pet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** One test for each job in JOBS.md, through the API as a host calls it. */
class JobsTest {
    static final String HOST = "zenroren.nexp.host";

    final ExpEngine engine = new ExpEngine(HOST).importStatic(Math.class, Funcs.class);
    final ExpScope scope = new ExpScope().input("p", Pet.class).input("x", double.class);
    /**
     * JUnit makes a new instance for each test, so renaming rex in one test leaves "Rex" for the
     * others.
     */
    final Pet rex = new Pet("Rex", 12);

    Object run(String src) {
        return engine.compile(src, scope).eval(rex, 3.0);
    }

    ExpException refused(String src) {
        return assertThrows(ExpException.class, () -> engine.compile(src, scope));
    }

    List<String> labels(String src, int caret) {
        return engine.complete(src, caret, scope).stream().map(ExpCompletion::label).toList();
    }

    @Test
    void engineSetsUpApiPackagesAndImports() {
        // max comes from Math and LIMIT from Funcs, so max(3.0, 10) is 10.0.
        assertEquals(10.0, run("max(x, LIMIT)"));
        assertEquals("hi Rex", run("greet(p.name)"));
        // COUNT is a public int in Funcs, yet only the double LIMIT resolves, and the catalogue
        // test lists LIMIT alone too.
        assertEquals("unknown identifier 'COUNT'", refused("COUNT").getMessage());
        // An engine opened to another package refuses members of Pet, even with the same scope.
        assertEquals("can't use '.name' on Pet",
                assertThrows(ExpException.class, () -> new ExpEngine("other").compile("p.name", scope)).getMessage());
        // run above compiled once, and after that importStatic throws.
        assertThrows(IllegalStateException.class, () -> engine.importStatic(Pet.class));
        ExpEngine completing = new ExpEngine(HOST);
        // A completion call fixes the imports as well, unlike functions() and constants() in the
        // last test.
        completing.complete("x", 1, scope);
        assertThrows(IllegalStateException.class, () -> completing.importStatic(Math.class));
    }

    @Test
    void runsByPosition() {
        ExpProgram program = engine.compile("p.age + x", scope);
        // 12 + 3.0 = 15.0 and 12 + 1.5 = 13.5, and 12 + 0.0 is nonzero, so it reads as true.
        assertEquals(15.0, program.eval(rex, 3.0));
        assertEquals(13.5, program.evalDouble(rex, 1.5));
        assertTrue(program.evalBool(rex, 0.0));
        assertFalse(engine.compile("x > p.age", scope).evalBool(rex, 3.0));
        // The positional form checks the argument count against the two inputs of the scope.
        IllegalArgumentException wrongCount = assertThrows(IllegalArgumentException.class, () -> program.eval(rex));
        assertEquals("expected 2 inputs, got 1", wrongCount.getMessage());
    }

    @Test
    void runsWithNamedValuesUnderEveryAlias() {
        ExpScope aliased = new ExpScope().input("p", Pet.class).alias("pet", "p")
                .input("x", double.class).alias("width", "x");
        ExpProgram program = engine.compile("pet.age + width", aliased);
        // Either name of a binding works, and the int 2 for width still gives 12 + 2 = 14.0.
        assertEquals(14.0, program.eval(Map.of("p", rex, "width", 2)));
        assertEquals(14.0, program.evalDouble(Map.of("pet", rex, "x", 2.0)));
        // A missing x counts as 0 in a sum and as false, and a missing p gives null.
        assertEquals(12.0, program.evalDouble(Map.of("pet", rex)));
        assertNull(engine.compile("p", aliased).eval(Map.of()));
        assertFalse(engine.compile("x", aliased).evalBool(Map.of()));
    }

    @Test
    void suppliedValuesAreReadAfreshEachRun() {
        // Single-element arrays let the lambdas count their calls and swap the supplied Pet
        // between runs.
        int[] calls = {0};
        Pet[] current = {rex};
        ExpScope supplied = new ExpScope().number("n", () -> ++calls[0]).value("pet", Pet.class, () -> current[0]);
        ExpProgram program = engine.compile("pet.name + n", supplied);
        assertEquals("Rex1.0", program.eval());
        current[0] = new Pet("Max", 1);
        // The supplier is read again on each run, in the named form too, giving 2 and the new Pet.
        assertEquals("Max2.0", program.eval(Map.of()));
        // calls was 2, this run reads n once to get 3, and both uses see that value: 3 + 3 = 6.0.
        assertEquals(6.0, engine.compile("n + n", supplied).evalDouble());
    }

    @Test
    void evaluatesExpressions() {
        // A hex literal fills 32 bits as an int, so this one is -1, while the L suffix keeps
        // 4294967295 as a long.
        assertEquals(-1, run("0xFFFFFFFF"));
        assertEquals(4294967295L, run("0xFFFFFFFFL"));
        assertEquals(1500.0, run("1.5e3"));
        assertEquals(2.0, run("2d"));
        assertEquals("a\tb'A", run("'a\\tb\\'\\u0041'"));
        assertEquals(true, run("true"));
        assertNull(run("null"));
        // Integer arithmetic stays an Integer, so the result is 7, not 7.0.
        assertEquals(7, run("1 + 2 * 3"));
        assertEquals(true, run("1 < 2 && !(2 <= 1) and (false || true) or false"));
        assertEquals(11, run("6 & 3 | 8 ^ 1"));
        assertEquals("n=3", run("'n=' + 3"));
        // A string and a number compare as numbers, so '3' equals 3.
        assertEquals(true, run("'3' == 3"));
        assertEquals("big", run("x > 2 ? 'big' : 'small'"));
        assertEquals("none", run("null ?: 'none'"));
        // The cast truncates toward zero, so -2.7 becomes -2.
        assertEquals(-2, run("(int) -2.7"));
        assertEquals(4, run("/* four */ 2 + 2 // done"));
    }

    @Test
    void runsStatements() {
        assertEquals(6, run("var a = 1; a += 2; a *= 2; a"));
        // i goes 0, 1, 2, 1, and the last ++i yields 2.
        assertEquals(2, run("var i = 0; i++; ++i; i--; ++i"));
        assertEquals("mid", run("if (x > 5) 'high' else if (x > 2) 'mid' else 'low'"));
        // return ends the script, so 'late' is never reached.
        assertEquals("early", run("if (x > 1) { return 'early'; } 'late'"));
        // An input can be reassigned inside a run, and the empty statement between the two
        // semicolons is accepted.
        assertEquals(5.0, run("x = 5;; x"));
        // An if with a false condition and no else gives null.
        assertNull(run("if (x > 5) 'high'"));
    }

    @Test
    void readsCallsAndWritesHostObjects() {
        assertEquals("Rex", run("p.name"));
        assertEquals(12, run("p.age"));
        // old is read through isOld, and 12 > 10.
        assertEquals(true, run("p.old"));
        assertEquals("Rex", run("p.getName()"));
        // A string argument fits only which(Object).
        assertEquals("object", run("p.which('s')"));
        assertEquals("REX", run("p.name.toUpperCase()"));
        // friend() returns null, so ?. gives null instead of reading name.
        assertNull(run("p.friend()?.name"));
        assertEquals(3.0, run("abs(-3)"));
        assertEquals(Math.PI, run("PI"));
        // The assignment calls setName, yields the new value and changes rex itself.
        assertEquals("Max", run("p.name = 'Max'"));
        assertEquals("Max", rex.getName());
    }

    @Test
    void sandboxRefusesAtCompileTime() {
        assertEquals("'getClass' is not allowed", refused("p.getClass()").getMessage());
        assertEquals("'class' is not allowed", refused("p.name.class").getMessage());
        // List lies outside the opened package, so its members are refused at compile time.
        assertEquals("can't use '.size' on List", refused("p.tags().size()").getMessage());
        assertEquals("unknown member 'hashCode' on Pet", refused("p.hashCode()").getMessage());
        // concat is refused on String even though toUpperCase is allowed above.
        assertEquals("unknown member 'concat' on String", refused("p.name.concat('x')").getMessage());
        // make is a static of Pet, not an imported function.
        assertEquals("unknown function 'make'", refused("make()").getMessage());
    }

    @Test
    void compileErrorsCarryMessageAndPosition() {
        // Each row holds the source, the message and an offset: the '#', the end of the text, the
        // member name, and the function name.
        for (Object[] c : new Object[][]{
                {"1 + # 2", "character '#' is not allowed", 4},
                {"(1 + 2", "expected ')' but found the end", 6},
                {"x + p.nope", "unknown member 'nope' on Pet", 6},
                {"2 * max(1)", "'max' takes 2 arguments, not 1", 4}}) {
            ExpException e = refused((String) c[0]);
            assertEquals(c[1], e.getMessage());
            assertEquals(c[2], e.pos());
        }
    }

    @Test
    void listsTheMembersAProgramUses() {
        // Only member names appear, not the function max, and friend counts even though it is
        // reached through ?..
        assertEquals(Set.of("name", "friend", "age"),
                engine.compile("p.name + p.friend()?.age + max(1, 2)", scope).usedMembers());
    }

    @Test
    void completesAtTheCaret() {
        // The caret at 5 ends the word "P", which starts at 4. Matching ignores case, and the
        // input comes before the constant and the function.
        List<ExpCompletion> names = engine.complete("x + P", 5, scope);
        assertEquals(new ExpCompletion("p", "p", "Pet", ExpCompletion.Kind.INPUT, 4), names.get(0));
        assertEquals(new ExpCompletion("PI", "PI", "double", ExpCompletion.Kind.CONSTANT, 4), names.get(1));
        // A function label shows its parameter types, and the inserted text ends at the opening
        // parenthesis.
        assertEquals(new ExpCompletion("pow(double, double)", "pow(", "double", ExpCompletion.Kind.FUNCTION, 4),
                names.get(2));
        assertEquals(List.of("return"), labels("ret", 3));
        assertEquals(List.of(new ExpCompletion("name", "name", "String", ExpCompletion.Kind.MEMBER, 2)),
                engine.complete("p.na", 4, scope));
        // The receiver is typed through ?., after a string +, and along a call chain down to the
        // length of a String.
        assertEquals(List.of("friend"), labels("p?.fr", 5));
        assertEquals(List.of("name"), labels("'a' + p.na", 10));
        assertEquals(List.of("length"), labels("p.friend().name.le", 18));
        List<String> all = labels("", 0);
        // With empty text every candidate returns, with the inputs in declaration order first and
        // then the constants.
        assertEquals(List.of("p", "x", "E", "LIMIT"), all.subList(0, 4));
        assertTrue(all.containsAll(List.of("sqrt(double)", "if")));
    }

    @Test
    void listsTheCatalogueWithoutFreezingImports() {
        ExpEngine fresh = new ExpEngine(HOST).importStatic(Funcs.class);
        // Only the statics of Funcs appear, sorted, without secret from BaseFuncs and without the
        // int COUNT.
        assertEquals(List.of("greet(String)", "sum5(double, double, double, double, double)"), fresh.functions());
        assertEquals(List.of("LIMIT"), fresh.constants());
        // Listing the catalogue leaves the imports open, so Math is still added and its constants
        // merge in sorted order.
        fresh.importStatic(Math.class);
        assertEquals(List.of("E", "LIMIT", "PI", "TAU"), fresh.constants());
    }
}
