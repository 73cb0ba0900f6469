package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Splits source into {@link Token}s.
 */
final class Tokenizer {
    /**
     * Two-character operators are tried before single ones, so == never splits into two '='. '?:'
     * is one token only when written without a space.
     */
    private static final Set<String> TWO_CHAR_OPS =
            Set.of("==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=", "?:");
    private static final String ONE_CHAR_OPS = "(){},;.?:+-*/%<>=!&|^";

    private final String src;
    private final List<Token> tokens = new ArrayList<>();

    private Tokenizer(String src) {
        this.src = src;
    }

    /** Splits {@code src} into tokens; the last is always {@link Token.Kind#EOF}. */
    static List<Token> tokenize(String src) {
        Tokenizer t = new Tokenizer(src);
        t.run();
        return t.tokens;
    }

    private void run() {
        int n = src.length();
        int p = 0;
        while (p < n) {
            char c = src.charAt(p);
            // Only these four characters count as whitespace. Any other blank character reaches
            // the refusal at the end of the loop.
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                p++;
                continue;
            }
            // At the last character c2 is 0, which matches none of the lookahead tests below.
            char c2 = p + 1 < n ? src.charAt(p + 1) : (char) 0;
            // Comments.
            if (c == '/' && c2 == '/') {
                // The newline is left for the whitespace branch.
                while (p < n && src.charAt(p) != '\n') {
                    p++;
                }
                continue;
            }
            if (c == '/' && c2 == '*') {
                int end = src.indexOf("*/", p + 2);
                if (end < 0) {
                    throw new ExpException("unterminated comment", p);
                }
                p = end + 2;
                continue;
            }
            int start = p;
            // A number may open with '.': previousTokenEndsAValue separates
            // member access `case.damage` from number `.5`.
            if (isDigit(c) || (c == '.' && isDigit(c2) && !previousTokenEndsAValue())) {
                p = readNumberLiteral(p);
                continue;
            }
            // String literals.
            if (c == '\'' || c == '"') {
                p = readStringLiteral(p);
                continue;
            }
            // Keywords, true, false and null all come out as IDENT, and the parser tells them
            // apart.
            if (isIdentStart(c)) {
                while (p < n && isIdentPart(src.charAt(p))) {
                    p++;
                }
                add(Token.Kind.IDENT, src.substring(start, p), start);
                continue;
            }
            // Operators: ?. and .? are safe member access, one token.
            boolean safeAccess = (c == '?' && c2 == '.') || (c == '.' && c2 == '?');
            if (safeAccess && p + 2 < n && isIdentStart(src.charAt(p + 2))) {
                add(Token.Kind.OP, "?.", start);
                p += 2;
                continue;
            }
            // p + 1 < n keeps substring inside the source.
            if (p + 1 < n && TWO_CHAR_OPS.contains(src.substring(p, p + 2))) {
                add(Token.Kind.OP, src.substring(p, p + 2), start);
                p += 2;
                continue;
            }
            if (ONE_CHAR_OPS.indexOf(c) >= 0) {
                add(Token.Kind.OP, String.valueOf(c), start);
                p++;
                continue;
            }
            // Any other character is refused.
            String shown = (c >= 32 && c < 127) ? String.valueOf(c) : String.format("\\u%04x", (int) c);
            throw new ExpException("character '" + shown + "' is not allowed", p);
        }
        // The EOF token sits at position n, one past the last character, and is always last.
        add(Token.Kind.EOF, "end", n);
    }

    private void add(Token.Kind kind, String text, int pos) {
        // Non-number tokens carry value 0 and isInt false.
        tokens.add(new Token(kind, text, 0, false, pos));
    }

    /** Returns the position after the closing quote; text gets the unescaped value. */
    private int readStringLiteral(int p) {
        int n = src.length();
        char quote = src.charAt(p);
        int start = p++;
        StringBuilder out = new StringBuilder();
        while (true) {
            if (p >= n) {
                throw new ExpException("unterminated string", start);
            }
            char c = src.charAt(p++);
            if (c == quote) {
                break;
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (p >= n) {
                throw new ExpException("unterminated string", start);
            }
            char e = src.charAt(p++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'u' -> {
                    try {
                        // This reads up to four hex digits, cut at the end of the source. If fewer
                        // remain, p moves past n and the loop reports an unterminated string. The
                        // error position p - 2 is the backslash.
                        out.append((char) Integer.parseInt(src.substring(p, Math.min(p + 4, n)), 16));
                        p += 4;
                    } catch (NumberFormatException err) {
                        throw new ExpException("bad \\u escape", p - 2);
                    }
                }
                // Any other escaped character is kept as itself, so \\, \' and \" give \, ' and ".
                default -> out.append(e);
            }
        }
        tokens.add(new Token(Token.Kind.STR, out.toString(), 0, false, start));
        return p;
    }

    /**
     * Reads one numeric literal: decimal such as {@code 12.5} {@code .5} {@code 1e3}, or hex such as
     * {@code 0xFF} with {@code 0x} or {@code 0X}, followed by an optional long suffix {@code L} or
     * {@code l}, or a double or float suffix {@code d} {@code D} {@code f} {@code F}, which makes the
     * literal non-integer. Hex literals of up to 8 digits without the long suffix are read as a
     * 32-bit int, so {@code 0xFFFFFFFF} is {@code -1} and {@code 0xFFFFFFFFL} is {@code 4294967295}.
     */
    private int readNumberLiteral(int p) {
        int n = src.length();
        int start = p;
        boolean isInt = true;
        double value;

        if (src.charAt(p) == '0' && p + 1 < n && (src.charAt(p + 1) == 'x' || src.charAt(p + 1) == 'X')) {
            p += 2;
            int digitsStart = p;
            while (p < n && Character.digit(src.charAt(p), 16) >= 0) {
                p++;
            }
            // Sixteen hex digits fill a 64-bit long.
            if (p == digitsStart || p - digitsStart > 16) {
                // No digits, or more than 64 bits.
                throw new ExpException("malformed number", start);
            }
            long bits = Long.parseUnsignedLong(src.substring(digitsStart, p), 16);
            // The digit count and the long suffix, not the value, pick the type: 0xFF is the int
            // 255, while 0x100000000 (9 digits) is the double 4294967296.0 and 0xFFFFFFFFL the
            // double 4294967295.0. Hex literals stay isInt either way.
            boolean longSuffix = p < n && (src.charAt(p) == 'l' || src.charAt(p) == 'L');
            value = (p - digitsStart <= 8 && !longSuffix) ? (int) bits : (double) bits;
        } else {
            while (p < n && isDigit(src.charAt(p))) {
                p++;
            }
            // A '.' joins the number only when a digit follows, so 1. and 1.x are then refused by
            // the check after the suffix.
            if (p + 1 < n && src.charAt(p) == '.' && isDigit(src.charAt(p + 1))) {
                isInt = false;
                p++;
                while (p < n && isDigit(src.charAt(p))) {
                    p++;
                }
            }
            // The exponent is taken only when digits follow. In 1e the 'e' is left over and
            // refused as malformed.
            if (p < n && (src.charAt(p) == 'e' || src.charAt(p) == 'E')) {
                int q = p + 1;
                if (q < n && (src.charAt(q) == '+' || src.charAt(q) == '-')) {
                    q++;
                }
                if (q < n && isDigit(src.charAt(q))) {
                    isInt = false;
                    p = q;
                    while (p < n && isDigit(src.charAt(p))) {
                        p++;
                    }
                }
            }
            value = Double.parseDouble(src.substring(start, p));
        }
        // In hex, d, D, f and F are already read as digits, so 0x1F is 31 and only the L suffix
        // applies there.
        if (p < n && "dDfF".indexOf(src.charAt(p)) >= 0) {
            isInt = false;
            p++;
        } else if (p < n && (src.charAt(p) == 'l' || src.charAt(p) == 'L')) {
            p++;
        }
        if (p < n && (isIdentPart(src.charAt(p)) || src.charAt(p) == '.')) {
            throw new ExpException("malformed number", start);
        }
        // The text keeps the literal as written, suffix included.
        tokens.add(new Token(Token.Kind.NUM, src.substring(start, p), value, isInt, start));
        return p;
    }

    /** Whether the previous token can end an expression, so that {@code .} binds as access, not as {@code .5}. */
    private boolean previousTokenEndsAValue() {
        // At the start of the source, '.5' is a number.
        if (tokens.isEmpty()) {
            return false;
        }
        Token last = tokens.getLast();
        // Names, numbers, strings and ')' end a value. After any other operator, such as '(' or
        // ',', '.5' is a number.
        return last.kind() != Token.Kind.OP || last.is(")");
    }

    static boolean isIdentPart(char c) {
        return isIdentStart(c) || isDigit(c);
    }

    private static boolean isDigit(char c) {
        // ASCII digits only, unlike Character.isDigit.
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentStart(char c) {
        // Only ASCII letters, '_' and '$' can start a name; digits may follow but not start it.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$';
    }
}
