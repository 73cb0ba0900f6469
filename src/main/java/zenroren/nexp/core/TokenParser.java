/*
 * Turns script source into a SyntaxNode.StatementList: parse checks the length, tokenizes, and
 * hands the token list to a parser instance whose cursor moves forward through it. statement()
 * handles if, return and var forms and otherwise falls back to expressions. Expressions descend
 * from assignment, through ternary and elvis, the table-driven binary levels, prefix operators and
 * casts, and member chains, down to literals, names and parentheses. A shared nesting counter is
 * raised by enterNested and lowered by leaveNested around each recursive construct, so input
 * nested deeper than MAX_NESTING fails with an ExpException. The token list ends with an EOF
 * token, and next() does not move past it.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses a token stream into a {@link SyntaxNode} tree by recursive descent, written as one method
 * per precedence level, each level calling the next tighter one.
 *
 * <p>Precedence (low to high): assignment, ternary and {@code ?:}, {@code || or},
 * {@code && and}, {@code |}, {@code ^}, {@code &}, {@code == !=},
 * {@code < <= > >=}, {@code + -}, {@code * / %}. Unary minus, plus, not and casts bind tighter
 * than all binary operators, so {@code -case.damage * 2} reads as {@code (-case.damage) * 2}, the way
 * normal notation works.
 */
final class TokenParser {
    /** Source length limit. */
    static final int MAX_LENGTH = 32 * 1024;
    /** Nesting limit. */
    static final int MAX_NESTING = 64;

    /** A cast is {@code (int)}, {@code (double)} and so on, written in parentheses at the front of
     *  an expression. */
    private static final Set<String> CASTABLE_TYPES =
            Set.of("int", "long", "double", "float");

    /** Words the parser handles specially; using one as a plain variable/call name is refused. */
    private static final Set<String> KEYWORDS = Set.of("if", "else", "return", "var", "and", "or");

    /**
     * Each row is one binary precedence level, and index 0 binds loosest.
     * binaryAtPrecedence(level) parses its operands at level + 1, so each row binds tighter than
     * the rows before it. For a + b * c, level 7 sees '+' and parses its right operand at level 8,
     * which reads b * c whole.
     */
    private static final String[][] BINARY_OPS_BY_PRECEDENCE = {
            {"||", "or"}, {"&&", "and"}, {"|"}, {"^"}, {"&"},
            {"==", "!="}, {"<", "<=", ">", ">="},
            {"+", "-"}, {"*", "/", "%"}
    };

    private final List<Token> tokens;
    /**
     * Index of the next unread token.
     */
    private int cursor = 0;
    /**
     * Count of nested constructs currently open.
     */
    private int nesting = 0;

    private TokenParser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /** Tokenizes and parses a whole script source into statements. */
    static SyntaxNode.StatementList parse(String src) {
        // The source length is checked before tokenizing, and the error reports position 0.
        if (src.length() > MAX_LENGTH) {
            throw new ExpException("longer than " + MAX_LENGTH + " characters", 0);
        }
        // Top-level mode ends at EOF instead of requiring a closing '}'.
        return new TokenParser(Tokenizer.tokenize(src)).statementsUntilClosingBrace(0, true);
    }

    private Token peek() {
        return tokens.get(cursor);
    }

    private Token peekAhead(int count) {
        // The index is clamped to the last token, which is EOF, so looking past the end yields EOF
        // and not an index error.
        return tokens.get(Math.min(cursor + count, tokens.size() - 1));
    }

    private Token next() {
        Token t = tokens.get(cursor);
        // Staying on EOF means later peeks still see it, so errors can report "the end".
        if (t.kind() != Token.Kind.EOF) {
            cursor++;
        }
        return t;
    }

    private boolean matchOp(String op) {
        if (peek().is(op)) {
            cursor++;
            return true;
        }
        return false;
    }

    private void expectOp(String op) {
        if (!matchOp(op)) {
            throw expectedButFound("'" + op + "'");
        }
    }

    private ExpException expectedButFound(String expected) {
        Token t = peek();
        String found = t.kind() == Token.Kind.EOF ? "the end" : "'" + t.text() + "'";
        return new ExpException("expected " + expected + " but found " + found, t.pos());
    }

    private void enterNested(int pos) {
        // The counter is incremented before the check, so 64 levels pass and the 65th throws. It
        // is not lowered on the throw, because the whole parse is abandoned.
        if (++nesting > MAX_NESTING) {
            throw new ExpException("nested deeper than " + MAX_NESTING, pos);
        }
    }

    private void leaveNested() {
        nesting--;
    }

    /**
     * At top level EOF ends the list; inside a block '}' ends it and is left for the caller's
     * expectOp. Stray semicolons are skipped, and none is required between statements.
     */
    private SyntaxNode.StatementList statementsUntilClosingBrace(int pos, boolean atTopLevel) {
        List<SyntaxNode> statements = new ArrayList<>();
        while (true) {
            Token t = peek();
            if (t.kind() == Token.Kind.EOF) {
                if (atTopLevel) {
                    break;
                }
                throw expectedButFound("'}'");
            }
            if (!atTopLevel && t.is("}")) {
                break;
            }
            if (matchOp(";")) {
                continue;
            }
            statements.add(statement());
        }
        return new SyntaxNode.StatementList(pos, statements);
    }

    private SyntaxNode statement() {
        Token t = peek();
        if (t.isWord("if")) {
            return ifElse();
        }
        if (t.isWord("return")) {
            next();
            Token after = peek();
            // A return followed by ';', '}' or the end has no value, and the node gets null.
            boolean bare = after.is(";") || after.is("}") || after.kind() == Token.Kind.EOF;
            return new SyntaxNode.Return(t.pos(), bare ? null : assignmentOrExpression());
        }
        // "var" counts as a declaration only when an identifier follows. Otherwise it falls
        // through to expression parsing, where literalNameOrParenthesized refuses it as a keyword.
        if (t.isWord("var") && peekAhead(1).kind() == Token.Kind.IDENT) {
            next();
            Token name = next();
            expectOp("=");
            return new SyntaxNode.LocalDeclaration(t.pos(), name.text(), assignmentOrExpression());
        }
        return assignmentOrExpression();
    }

    private SyntaxNode.IfElse ifElse() {
        int pos = next().pos();
        enterNested(pos);
        expectOp("(");
        SyntaxNode cond = assignmentOrExpression();
        expectOp(")");
        SyntaxNode.StatementList then = bracedOrSingleStatement();
        SyntaxNode otherwise = null;
        // A single-statement branch leaves its ';' unread. Skipping a ';' right before else lets
        // "if (x) a; else b" parse.
        if (peek().is(";") && peekAhead(1).isWord("else")) {
            next();
        }
        if (peek().isWord("else")) {
            next();
            // For else if, the nested IfElse itself becomes the otherwise branch, without a
            // StatementList wrapper.
            otherwise = peek().isWord("if") ? ifElse() : bracedOrSingleStatement();
        }
        leaveNested();
        return new SyntaxNode.IfElse(pos, cond, then, otherwise);
    }

    private SyntaxNode.StatementList bracedOrSingleStatement() {
        Token t = peek();
        // Only braced blocks add a nesting level; a single statement does not.
        if (matchOp("{")) {
            enterNested(t.pos());
            SyntaxNode.StatementList body = statementsUntilClosingBrace(t.pos(), false);
            expectOp("}");
            leaveNested();
            return body;
        }
        return new SyntaxNode.StatementList(t.pos(), List.of(statement()));
    }

    private SyntaxNode assignmentOrExpression() {
        SyntaxNode lhs = ternaryOrElvis();
        Token t = peek();
        boolean compound = isCompoundAssignment(t);
        if (!t.is("=") && !compound) {
            return lhs;
        }
        // The left side has already been parsed as an expression, so this check is what refuses
        // targets such as calls or literals.
        if (!(lhs instanceof SyntaxNode.VariableRef) && !(lhs instanceof SyntaxNode.PropertyAccess)) {
            throw new ExpException("can only assign to a variable or a property", t.pos());
        }
        next();
        enterNested(t.pos());
        // Right recursion makes a = b = 1 assign b first and then a.
        SyntaxNode value = assignmentOrExpression();
        leaveNested();
        // A compound operator keeps only its first character, so "+=" is stored as "+".
        return new SyntaxNode.Assignment(t.pos(), lhs, compound ? t.text().substring(0, 1) : "=", value);
    }

    private static boolean isCompoundAssignment(Token t) {
        String op = t.text();
        return t.kind() == Token.Kind.OP && op.length() == 2 && op.charAt(1) == '='
                && "+-*/%".indexOf(op.charAt(0)) >= 0;
    }

    private SyntaxNode ternaryOrElvis() {
        SyntaxNode cond = binaryAtPrecedence(0);
        Token t = peek();
        if (matchOp("?")) {
            enterNested(t.pos());
            // Both branches are parsed as full expressions, so they may contain assignments, and a
            // ':' must come between them.
            SyntaxNode then = assignmentOrExpression();
            expectOp(":");
            SyntaxNode otherwise = assignmentOrExpression();
            leaveNested();
            return new SyntaxNode.Conditional(t.pos(), cond, then, otherwise);
        }
        if (matchOp("?:")) {
            enterNested(t.pos());
            // Recursing at this level groups a ?: b ?: c as a ?: (b ?: c).
            SyntaxNode otherwise = ternaryOrElvis();
            leaveNested();
            return new SyntaxNode.Elvis(t.pos(), cond, otherwise);
        }
        return cond;
    }

    private SyntaxNode binaryAtPrecedence(int level) {
        if (level == BINARY_OPS_BY_PRECEDENCE.length) {
            return prefixOpOrCast();
        }
        // The loop folds each new operand into lhs, which makes operators left-associative: 10 - 3
        // - 2 builds (10 - 3) - 2, giving 5.
        SyntaxNode lhs = binaryAtPrecedence(level + 1);
        while (true) {
            Token t = peek();
            String op = null;
            for (String candidate : BINARY_OPS_BY_PRECEDENCE[level]) {
                // Word operators such as "or" match only identifier tokens through isWord; symbols
                // match through is.
                boolean isWordOp = Character.isLetter(candidate.charAt(0));
                if (isWordOp ? t.isWord(candidate) : t.is(candidate)) {
                    op = candidate;
                }
            }
            if (op == null) {
                return lhs;
            }
            next();
            // Word forms are normalized, so the tree only ever holds "||" and "&&" for these
            // levels.
            if (op.equals("or")) {
                op = "||";
            }
            if (op.equals("and")) {
                op = "&&";
            }
            lhs = new SyntaxNode.BinaryOp(t.pos(), op, lhs, binaryAtPrecedence(level + 1));
        }
    }

    private SyntaxNode prefixOpOrCast() {
        Token t = peek();
        if (t.is("-") || t.is("+") || t.is("!")) {
            next();
            enterNested(t.pos());
            SyntaxNode operand = prefixOpOrCast();
            leaveNested();
            return new SyntaxNode.UnaryOp(t.pos(), t.text(), operand);
        }
        if (t.is("++") || t.is("--")) {
            next();
            // The final flag marks the prefix form, and t.is("++") picks increment over decrement.
            return new SyntaxNode.IncrementOrDecrement(t.pos(), memberChainOrPostfixIncrement(), t.is("++"), true);
        }
        Token maybeType = peekAhead(1);
        // A cast is recognized only as exactly '(' then a castable name then ')'; "(x)" stays a
        // parenthesized expression.
        boolean isCast = t.is("(") && maybeType.kind() == Token.Kind.IDENT
                && CASTABLE_TYPES.contains(maybeType.text())
                && peekAhead(2).is(")");
        if (isCast) {
            // Skips the three cast tokens in one step.
            cursor += 3;
            enterNested(t.pos());
            SyntaxNode operand = prefixOpOrCast();
            leaveNested();
            // The boolean is true for int and long and false for double and float.
            return new SyntaxNode.NumberCast(t.pos(), maybeType.text().equals("int") || maybeType.text().equals("long"), operand);
        }
        return memberChainOrPostfixIncrement();
    }

    private SyntaxNode memberChainOrPostfixIncrement() {
        SyntaxNode obj = literalNameOrParenthesized();
        while (true) {
            Token t = peek();
            // t is captured before matching, so t.text() later names whichever accessor was used.
            if (!matchOp(".") && !matchOp("?.")) {
                break;
            }
            Token name = next();
            if (name.kind() != Token.Kind.IDENT) {
                throw new ExpException("expected a name after '" + t.text() + "'", name.pos());
            }
            boolean safe = t.is("?.");
            // A name followed by '(' becomes a method call on obj, and the safe flag from "?." is
            // carried along.
            obj = peek().is("(")
                    ? new SyntaxNode.Call(name.pos(), obj, name.text(), parenthesizedArguments(), safe)
                    : new SyntaxNode.PropertyAccess(name.pos(), obj, name.text(), safe);
        }
        Token t = peek();
        if (t.is("++") || t.is("--")) {
            next();
            return new SyntaxNode.IncrementOrDecrement(t.pos(), obj, t.is("++"), false);
        }
        return obj;
    }

    private SyntaxNode literalNameOrParenthesized() {
        Token t = next();
        if (t.kind() == Token.Kind.NUM) {
            return new SyntaxNode.NumLiteral(t.pos(), t.num(), t.isInt());
        }
        if (t.kind() == Token.Kind.STR) {
            return new SyntaxNode.StrLiteral(t.pos(), t.text());
        }
        if (t.kind() == Token.Kind.IDENT) {
            // true, false and null arrive as identifier tokens and are turned into literals before
            // the keyword check.
            if (t.text().equals("true")) {
                return new SyntaxNode.BoolLiteral(t.pos(), true);
            }
            if (t.text().equals("false")) {
                return new SyntaxNode.BoolLiteral(t.pos(), false);
            }
            if (t.text().equals("null")) {
                return new SyntaxNode.NullLiteral(t.pos());
            }
            if (KEYWORDS.contains(t.text())) {
                throw new ExpException("'" + t.text() + "' can't be used here", t.pos());
            }
            // A bare name followed by '(' is a call with a null receiver.
            return peek().is("(")
                    ? new SyntaxNode.Call(t.pos(), null, t.text(), parenthesizedArguments(), false)
                    : new SyntaxNode.VariableRef(t.pos(), t.text());
        }
        if (t.is("(")) {
            enterNested(t.pos());
            SyntaxNode inner = assignmentOrExpression();
            expectOp(")");
            leaveNested();
            return inner;
        }
        // Steps back so the error names the offending token. At EOF, next() did not advance, so no
        // step back is needed.
        if (t.kind() != Token.Kind.EOF) {
            cursor--;
        }
        throw expectedButFound("a value");
    }

    private List<SyntaxNode> parenthesizedArguments() {
        // Consumes the '(' that the caller has already seen. An immediate ')' gives an empty list.
        // A trailing comma fails, because another expression is then expected.
        Token open = next();
        enterNested(open.pos());
        List<SyntaxNode> args = new ArrayList<>();
        if (!matchOp(")")) {
            do {
                args.add(assignmentOrExpression());
            } while (matchOp(","));
            expectOp(")");
        }
        leaveNested();
        return args;
    }
}
