package zenroren.nexp.core;

/**
 * One lexical token. {@code num} and {@code isInt} are set for {@link Kind#NUM} tokens only; for a
 * string the text is the unescaped value.
 */
record Token(Kind kind, String text, double num, boolean isInt, int pos) {

    enum Kind { NUM, STR, IDENT, OP, EOF }

    /** Whether this is the operator {@code op}. */
    boolean is(String op) {
        return kind == Kind.OP && text.equals(op);
    }

    /** Whether this is the identifier {@code word}. */
    boolean isWord(String word) {
        return kind == Kind.IDENT && text.equals(word);
    }
}
