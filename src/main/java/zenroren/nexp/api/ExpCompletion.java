package zenroren.nexp.api;

/**
 * One completion candidate: the label to show, the text that replaces the word from
 * {@code wordStart} to the caret, and the candidate's type name.
 */
public record ExpCompletion(String label, String insert, String type, Kind kind, int wordStart) {

    public enum Kind { INPUT, CONSTANT, FUNCTION, KEYWORD, MEMBER }
}
