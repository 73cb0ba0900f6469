/*
 * Defines the parse tree of a script as records under a sealed interface, so a switch over node
 * types can be exhaustive. Each node carries pos, the source position used when reporting errors.
 */
package zenroren.nexp.core;

import java.util.List;

sealed interface SyntaxNode {
   int pos();

   /**
    * The value is held as a double even for integer literals, with isInt marking the integral
    * form, matching StaticType.INT.
    */
   record NumLiteral(int pos, double value, boolean isInt) implements SyntaxNode {
   }

   record StrLiteral(int pos, String value) implements SyntaxNode {
   }

   record BoolLiteral(int pos, boolean value) implements SyntaxNode {
   }

   record NullLiteral(int pos) implements SyntaxNode {
   }

   record VariableRef(int pos, String name) implements SyntaxNode {
   }

   record PropertyAccess(int pos, SyntaxNode receiver, String name, boolean nullSafe) implements SyntaxNode {
   }

   record Call(int pos, SyntaxNode receiver, String name, List<SyntaxNode> args, boolean nullSafe) implements SyntaxNode {
   }

   record UnaryOp(int pos, String op, SyntaxNode operand) implements SyntaxNode {
   }

   record BinaryOp(int pos, String op, SyntaxNode left, SyntaxNode right) implements SyntaxNode {
   }

   record Conditional(int pos, SyntaxNode cond, SyntaxNode then, SyntaxNode otherwise) implements SyntaxNode {
   }

   record Elvis(int pos, SyntaxNode value, SyntaxNode fallback) implements SyntaxNode {
   }

   /**
    * toInt selects an integer target instead of a double one.
    */
   record NumberCast(int pos, boolean toInt, SyntaxNode operand) implements SyntaxNode {
   }

   record Assignment(int pos, SyntaxNode target, String op, SyntaxNode value) implements SyntaxNode {
   }

   /**
    * The two flags select ++ or -- and the prefix or postfix form.
    */
   record IncrementOrDecrement(int pos, SyntaxNode target, boolean increment, boolean prefix) implements SyntaxNode {
   }

   /**
    * The then branch is always a statement list, but otherwise is any node, so it can hold another
    * IfElse or a statement list.
    */
   record IfElse(int pos, SyntaxNode cond, StatementList then, SyntaxNode otherwise) implements SyntaxNode {
   }

   record Return(int pos, SyntaxNode value) implements SyntaxNode {
   }

   record LocalDeclaration(int pos, String name, SyntaxNode value) implements SyntaxNode {
   }

   record StatementList(int pos, List<SyntaxNode> statements) implements SyntaxNode {
   }
}
