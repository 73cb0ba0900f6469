/*
 * Pins down the finer rules under the jobs. These are token forms and the offsets of their errors,
 * precedence and grouping, nesting and length limits, and operators on numbers, strings and null.
 * They also cover slots that change type, member resolution, result coercions and completion on
 * typed receivers. The scope adds a third input o of type Object, so one script sees values of any
 * runtime type, and run passes rex, 3.0 and null.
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

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: tokens, parsing, operators, slots, members, coercions, completion. */
class RulesTest {
    final ExpEngine engine = new ExpEngine(JobsTest.HOST).importStatic(Math.class, Funcs.class);
    final ExpScope scope = new ExpScope().input("p", Pet.class).input("x", double.class).input("o", Object.class);
    final Pet rex = new Pet("Rex", 12);

    Object run(String src) {
        return runWith(src, rex, 3.0, null);
    }

    Object runWith(String src, Object... inputs) {
        return engine.compile(src, scope).eval(inputs);
    }

    void assertRefused(String src, String message, int pos) {
        ExpException e = assertThrows(ExpException.class, () -> engine.compile(src, scope));
        assertEquals(message, e.getMessage());
        assertEquals(pos, e.pos());
    }

    List<String> labels(String src, int caret) {
        return engine.complete(src, caret, scope).stream().map(ExpCompletion::label).toList();
    }

    @Test
    void tokenizerReadsNumberForms() {
        // A hex literal too wide for 32 bits comes back as a long.
        assertEquals(4294967296L, run("0x100000000"));
        assertEquals(10, run("10L"));
        assertEquals(0.5, run(".5"));
        assertEquals(1.5, run("1 + .5"));
        // After a name, ".5" reads as member access, so the error is the missing name at 3.
        assertRefused("x .5", "expected a name after '.'", 3);
        assertRefused("1e", "malformed number", 0);
        // A malformed number points at its first character, and "1.x" starts at 4.
        assertRefused("2 * 1.x", "malformed number", 4);
        assertRefused("0x", "malformed number", 0);
        // Seventeen hex digits overflow 64 bits.
        assertRefused("0x12345678901234567", "malformed number", 0);
    }

    @Test
    void tokenizerReadsStringsAndCommentsAndRefusesCharacters() {
        // A bad unicode escape points at its backslash, while an unterminated string or comment
        // points at where it opens.
        assertRefused("'\\uZZZZ'", "bad \\u escape", 1);
        assertRefused("\"\\u41", "unterminated string", 0);
        assertRefused("\"abc", "unterminated string", 0);
        assertRefused("1 /* x", "unterminated comment", 2);
        assertEquals(3, run("1 // one\n+ 2"));
        // A non-breaking space is refused, and the message shows it as an escape.
        assertRefused("1\u00a0+ 2", "character '\\u00a0' is not allowed", 1);
    }

    @Test
    void parserPrecedenceAndAssociativity() {
        // Subtraction groups left: (10 - 3) - 2 = 5.
        assertEquals(5, run("10 - 3 - 2"));
        // Unary minus turns '3' into -3.0, and !0 is true, counted as 1 in a sum.
        assertEquals(-2.0, run("-'3' + 1"));
        assertEquals(2.0, run("!0 + 1"));
        // The cast binds before *, so (int) 2.5 is 2, times 2 gives 4.
        assertEquals(4, run("(int) 2.5 * 2"));
        // Assignment groups right, setting b and then a to 5.
        assertEquals(10, run("var a = 1; var b = 2; a = b = 5; a + b"));
        assertEquals(1, run("true ? 1 : false ? 2 : 3"));
        // ?: treats 0 as empty, so 0 ?: 0 ?: 7 falls through to 7.
        assertEquals(7, run("0 ?: 0 ?: 7"));
        assertRefused("1 = 2", "can only assign to a variable or a property", 2);
        assertRefused("var + 1", "'var' can't be used here", 0);
    }

    @Test
    void parserIfElseAndLimits() {
        // The else pairs with its if even after a statement that ends in a semicolon.
        assertEquals(1.0, run("if (x > 1) x = 1; else x = 2; x"));
        assertEquals(2.0, run("if (x > 5) x = 1; else x = 2; x"));
        // 64 levels of parentheses pass, and the 65th, at offset 64, is refused.
        assertEquals(1, run("(".repeat(64) + "1" + ")".repeat(64)));
        assertRefused("(".repeat(65) + "1" + ")".repeat(65), "nested deeper than 64", 64);
        assertRefused("1".repeat(32 * 1024 + 1), "longer than 32768 characters", 0);
    }

    @Test
    void operatorsOnNumbersStringsAndNull() {
        // Dividing two ints gives 3.5, while % keeps the sign of the dividend and stays an int.
        assertEquals(3.5, run("7 / 2"));
        assertEquals(-1, run("-7 % 3"));
        // 5.9 is truncated to 5 for &, and 5 & 3 is 1.
        assertEquals(1, run("5.9 & 3"));
        assertEquals(List.of(true, true, false, false, true), List.of(run("1 == 1.0"), run("true == 1"),
                run("'x' == 0"), run("'1' == '1.0'"), run("true != false")));
        assertEquals(true, runWith("p == null", null, 0, null));
        assertEquals(false, run("1 == null"));
        // Two strings compare as text, so '10' comes before '9', while a string against a number
        // compares numerically.
        assertEquals(true, run("'10' < '9'"));
        assertEquals(false, run("'10' < 9"));
        // ?: keeps NaN and the empty string, unlike 0.
        assertEquals(Double.NaN, run("(0.0 / 0) ?: 1"));
        assertEquals("", run("'' ?: 'e'"));
        // o + 1 follows the runtime value of o: a number adds, a string concatenates and null
        // counts as 0.
        assertEquals(3.0, runWith("o + 1", rex, 0, 2));
        assertEquals("a1", runWith("o + 1", rex, 0, "a"));
        assertEquals(1.0, runWith("o + 1", rex, 0, null));
    }

    @Test
    void slotsFollowTypeChanges() {
        // A slot takes the type of each new value, and an input slot does too.
        assertEquals("s", run("var y = 1; y = 's'; y"));
        assertEquals(2.5, run("var t = 1; t = 2.5; t"));
        assertEquals("3.0s", run("var before = x; x = 's'; before + x"));
        // z gets y before the increment, so z is 5 and y is 6, and 5 * 10 + 6 = 56.
        assertEquals(56, run("var y = 5; var z = y++; z * 10 + y"));
        // += on a property reads age() and writes through age(int), so 12 + 2 = 14 is kept in rex.
        assertEquals(14, run("p.age += 2; p.age"));
        assertEquals(14, rex.age());
    }

    @Test
    void membersResolveByNameAndConversionCost() {
        // The test expects which(double) for the int 2, while true falls to which(Object).
        assertEquals("double", run("p.which(2)"));
        assertEquals("object", run("p.which(true)"));
        assertEquals("Rex", run("p.name()"));
        assertEquals(4, run("p.age = 4; p.age"));
        // ?. skips the call on a null friend, argument included, so touch never runs.
        assertNull(run("p.friend()?.which(p.touch())"));
        assertEquals(0, rex.touches());
        // The char result 'R' joins 1 as text.
        assertEquals("R1", run("p.initial + 1"));
        assertEquals(15.0, run("sum5(1, 2, 3, 4, 5)"));
        // age(3) is the void setter, refused as a value at offset 0.
        assertRefused("var v = p.age(3)", "that returns nothing, it has no value", 0);
        assertRefused("p.which()", "'which' takes 1 arguments, not 0", 2);
        // secret lives in BaseFuncs, which was never imported, even though Funcs extends it.
        assertRefused("secret()", "unknown function 'secret'", 0);
        assertRefused("x(1)", "'x' is not a function", 0);
        // A constant can't be assigned, and the error points at the '='.
        assertRefused("PI = 3", "'PI' is a constant", 3);
    }

    @Test
    void resultsCoerceToDoubleBoolAndBoxedInts() {
        ExpProgram value = engine.compile("o", scope);
        // evalDouble trims and parses a string, gives 0.0 for text it can't parse and for null,
        // and counts true as 1.0.
        assertEquals(12.0, value.evalDouble(rex, 0, " 12 "));
        assertEquals(0.0, value.evalDouble(rex, 0, "zz"));
        assertEquals(0.0, value.evalDouble(rex, 0, null));
        assertEquals(1.0, value.evalDouble(rex, 0, true));
        // The string "false" reads as true, null and 0 read as false, and NaN reads as true.
        assertTrue(value.evalBool(rex, 0, "false"));
        assertFalse(value.evalBool(rex, 0, null));
        assertFalse(value.evalBool(rex, 0, 0));
        assertTrue(value.evalBool(rex, 0, Double.NaN));
        // Int overflow widens to a long instead of wrapping.
        assertEquals(2147483648L, run("2147483647 + 1"));
    }

    @Test
    void completionTypesTheReceiver() {
        // Members come sorted, under their property or method names, and overloads carry their
        // parameter types.
        assertEquals(List.of("age", "friend", "initial", "name", "old", "tags", "touch", "touches",
                "which(Object)", "which(double)", "which(int)"), labels("p.", 2));
        // A caret past the end and an upper-case prefix still find name.
        assertEquals(List.of("name"), labels("p.NA", 99));
        // The receiver is typed inside an unclosed call and through a variable, while a List
        // receiver yields nothing.
        assertEquals(List.of("name"), labels("max(p.friend().na", 17));
        assertEquals(List.of("name"), labels("var q = p; q.na", 15));
        assertEquals(List.of(), labels("p.tags().", 9));
    }
}
