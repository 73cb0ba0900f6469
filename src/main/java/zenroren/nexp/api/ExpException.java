package zenroren.nexp.api;

/** A script that can't be compiled: the message says why, {@link #pos()} where in the source. */
public class ExpException extends RuntimeException {

    private final int pos;

    public ExpException(String message, int pos) {
        super(message);
        this.pos = pos;
    }

    /** The character offset in the source that the error points at. */
    public int pos() {
        return pos;
    }
}
