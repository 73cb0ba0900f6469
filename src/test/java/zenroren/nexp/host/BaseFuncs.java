package zenroren.nexp.host;

/** A superclass that the tests never import: its statics stay out of reach. */
public class BaseFuncs {
    public static double secret() { return 42; }
}
