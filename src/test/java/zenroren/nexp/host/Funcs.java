/*
 * Supplies the imported free functions and constants, while the tests expect secret from BaseFuncs
 * and the int COUNT to stay unreachable.
 */
package zenroren.nexp.host;

/** Free functions and constants for the tests. */
public class Funcs extends BaseFuncs {
    public static final double LIMIT = 10;
    public static final int COUNT = 3;

    public static double sum5(double a, double b, double c, double d, double e) {
        return a + b + c + d + e;
    }

    public static String greet(String who) { return "hi " + who; }
}
