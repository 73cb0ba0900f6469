/*
 * Builds evaluator lambdas for unary, binary, ternary, elvis and cast expressions while an
 * expression is compiled. Each entry point reads the static kinds of its CompiledExpr operands and
 * picks a specialised lambda over num, bool or obj evaluators. It wraps the result with
 * CompiledExpr.ofNum, ofBool or ofObj, so the checks done here are not repeated when the lambda
 * later runs with its argument f. binary tries the logical, equality, comparison, string and
 * boolean-bitwise cases first, then hands anything still unresolved to arithmetic, which rejects
 * unknown operators with an ExpException at pos.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

/**
 * Operator semantics. Operand types are checked at compile time and each operator
 * selects an evaluator specialised for the operand kinds; only {@code obj}-typed
 * operands are inspected at runtime.
 */
final class Operators {

    /**
     * Here "-" negates and keeps the operand's int flag, and "+" passes the numeric evaluator
     * through, so asNum still demands a numeric operand. Any other operator string is treated as
     * logical not and needs a bool operand.
     */
    static CompiledExpr unary(String op, CompiledExpr v, int pos) {
        return switch (op) {
            case "-" -> {
                // The evaluator is fetched once, outside the lambda, so an operand of the wrong
                // kind is reported at compile time with pos rather than on each evaluation.
                final ProgramImpl.NumEvaluator d = v.asNum(pos);
                yield CompiledExpr.ofNum(v.isInt(), f -> -d.eval(f));
            }
            case "+" -> CompiledExpr.ofNum(v.isInt(), v.asNum(pos));
            default -> {
                final ProgramImpl.BoolEvaluator b = v.asBool(pos);
                yield CompiledExpr.ofBool(f -> !b.eval(f));
            }
        };
    }

    static CompiledExpr binary(String op, CompiledExpr l, CompiledExpr r, int pos) {
        // Only when both sides are bool do &, | and ^ act as logic; mixed or numeric operands fall
        // through to arithmetic as long bitwise operations.
        boolean bothBool = l.kind() == StaticType.Kind.BOOL && r.kind() == StaticType.Kind.BOOL;
        CompiledExpr result = switch (op) {
            case "&&" -> {
                final ProgramImpl.BoolEvaluator a = l.asBool(pos);
                final ProgramImpl.BoolEvaluator b = r.asBool(pos);
                yield CompiledExpr.ofBool(f -> a.eval(f) && b.eval(f));
            }
            case "||" -> {
                final ProgramImpl.BoolEvaluator a = l.asBool(pos);
                final ProgramImpl.BoolEvaluator b = r.asBool(pos);
                yield CompiledExpr.ofBool(f -> a.eval(f) || b.eval(f));
            }
            case "==" -> CompiledExpr.ofBool(equality(l, r, pos));
            case "!=" -> {
                final ProgramImpl.BoolEvaluator e = equality(l, r, pos);
                yield CompiledExpr.ofBool(f -> !e.eval(f));
            }
            case "<", "<=", ">", ">=" -> compare(op, l, r, pos);
            case "+" -> {
                // A statically string-typed side on either end forces concatenation, for example
                // "a" + 1 gives "a1". An obj-typed side defers the choice to runtime, and two
                // numeric sides fall through.
                if (l.type().isString() || r.type().isString()) {
                    yield concat(l, r);
                } else if (l.type().isObj() || r.type().isObj()) {
                    yield addOrConcatAtRuntime(l, r);
                } else {
                    // A null result marks an operator not handled in this switch; the return below
                    // relies on it.
                    yield null; // fall through to arithmetic below
                }
            }
            case "&", "|", "^" -> bothBool ? boolBitwise(op, l.bool(), r.bool()) : null;
            default -> null;
        };
        // Every case left unresolved, including -, *, /, % and numeric +, is handed to arithmetic,
        // which throws on an unknown operator.
        return result != null ? result : arithmetic(op, l, r, pos);
    }

    private static CompiledExpr arithmetic(String op, CompiledExpr l, CompiledExpr r, int pos) {
        // The result is int-typed only when both operands are int-typed; division
        // always yields a double, and the bitwise operators work on the truncated
        // long values.
        ProgramImpl.NumEvaluator a = l.asNum(pos);
        ProgramImpl.NumEvaluator b = r.asNum(pos);
        boolean ints = l.isInt() && r.isInt();
        return switch (op) {
            case "+" -> CompiledExpr.ofNum(ints, f -> a.eval(f) + b.eval(f));
            case "-" -> CompiledExpr.ofNum(ints, f -> a.eval(f) - b.eval(f));
            case "*" -> CompiledExpr.ofNum(ints, f -> a.eval(f) * b.eval(f));
            case "/" -> CompiledExpr.ofNum(false, f -> a.eval(f) / b.eval(f)); // always true (double) division
            // This is Java's floating-point remainder, whose sign follows the dividend: -7 % 3
            // gives -1.
            case "%" -> CompiledExpr.ofNum(ints, f -> a.eval(f) % b.eval(f));
            // Both operands are truncated toward zero before the bitwise operation, so 5.9 & 3
            // becomes 5 & 3 = 1, and the result is int-typed whatever the operand types.
            case "&" -> CompiledExpr.ofNum(true, f -> (long) a.eval(f) & (long) b.eval(f));
            case "|" -> CompiledExpr.ofNum(true, f -> (long) a.eval(f) | (long) b.eval(f));
            case "^" -> CompiledExpr.ofNum(true, f -> (long) a.eval(f) ^ (long) b.eval(f));
            default -> throw new ExpException("unknown operator '" + op + "'", pos);
        };
    }

    /**
     * Unlike && and ||, both operands are always evaluated. The default case covers ^, because
     * binary calls this only for &, | and ^.
     */
    private static CompiledExpr boolBitwise(String op, ProgramImpl.BoolEvaluator a, ProgramImpl.BoolEvaluator b) {
        return switch (op) {
            case "&" -> CompiledExpr.ofBool(f -> a.eval(f) & b.eval(f));
            case "|" -> CompiledExpr.ofBool(f -> a.eval(f) | b.eval(f));
            default -> CompiledExpr.ofBool(f -> a.eval(f) ^ b.eval(f));
        };
    }

    private static CompiledExpr concat(CompiledExpr l, CompiledExpr r) {
        final ProgramImpl.ObjEvaluator a = asText(l);
        final ProgramImpl.ObjEvaluator b = asText(r);
        // asText always yields a String on the left side, so the cast holds, and + then appends
        // the right-hand text.
        return CompiledExpr.ofObj(StaticType.STRING, f -> (String) a.eval(f) + b.eval(f));
    }

    /** Renders an operand as text; int-typed numbers render without a fractional part. */
    private static ProgramImpl.ObjEvaluator asText(CompiledExpr v) {
        if (v.type().isNum()) {
            final ProgramImpl.NumEvaluator d = v.num();
            if (v.isInt()) {
                // An int-typed 3 renders as "3" rather than the "3.0" that Double.toString
                // produces for non-int values.
                return f -> Long.toString((long) d.eval(f));
            }
            return f -> Double.toString(d.eval(f));
        }
        final ProgramImpl.ObjEvaluator o = v.asObj();
        // String.valueOf renders a null value as the text "null".
        return f -> String.valueOf(o.eval(f));
    }

    /**
     * {@code +} with an {@code obj}-typed operand: one runtime check, then either
     * numeric addition or string concatenation.
     */
    private static CompiledExpr addOrConcatAtRuntime(CompiledExpr l, CompiledExpr r) {
        final ProgramImpl.ObjEvaluator a = l.asObj();
        final ProgramImpl.ObjEvaluator b = r.asObj();
        return CompiledExpr.ofObj(StaticType.ANY, f -> {
            Object x = a.eval(f);
            Object y = b.eval(f);
            if (x instanceof String || y instanceof String) {
                return "" + x + y;
            }
            return ProgramImpl.toDouble(x) + ProgramImpl.toDouble(y);
        });
    }

    private static CompiledExpr compare(String op, CompiledExpr l, CompiledExpr r, int pos) {
        // Strings are ordered with compareTo only when both sides are statically string-typed; any
        // other mix goes through asNum and compares numerically.
        if (l.type().isString() && r.type().isString()) {
            final ProgramImpl.ObjEvaluator a = l.obj();
            final ProgramImpl.ObjEvaluator b = r.obj();
            ProgramImpl.BoolEvaluator cmp = switch (op) {
                case "<" -> f -> ((String) a.eval(f)).compareTo((String) b.eval(f)) < 0;
                case "<=" -> f -> ((String) a.eval(f)).compareTo((String) b.eval(f)) <= 0;
                case ">" -> f -> ((String) a.eval(f)).compareTo((String) b.eval(f)) > 0;
                default -> f -> ((String) a.eval(f)).compareTo((String) b.eval(f)) >= 0;
            };
            return CompiledExpr.ofBool(cmp);
        }
        final ProgramImpl.NumEvaluator a = l.asNum(pos);
        final ProgramImpl.NumEvaluator b = r.asNum(pos);
        ProgramImpl.BoolEvaluator cmp = switch (op) {
            // As with any double comparison, a NaN operand makes all four operators yield false.
            case "<" -> f -> a.eval(f) < b.eval(f);
            case "<=" -> f -> a.eval(f) <= b.eval(f);
            case ">" -> f -> a.eval(f) > b.eval(f);
            default -> f -> a.eval(f) >= b.eval(f);
        };
        return CompiledExpr.ofBool(cmp);
    }

    private static ProgramImpl.BoolEvaluator equality(CompiledExpr l, CompiledExpr r, int pos) {
        StaticType.Kind la = l.kind();
        StaticType.Kind ra = r.kind();
        if (la == StaticType.Kind.VOID || ra == StaticType.Kind.VOID) {
            // A void expression has no value to compare.
            throw CompiledExpr.noValue(pos);
        }
        if (la == StaticType.Kind.NUM && ra == StaticType.Kind.NUM) {
            final ProgramImpl.NumEvaluator a = l.num();
            final ProgramImpl.NumEvaluator b = r.num();
            // This is primitive double equality, so NaN never equals itself while 0.0 equals -0.0.
            return f -> a.eval(f) == b.eval(f);
        }
        if (la == StaticType.Kind.BOOL && ra == StaticType.Kind.BOOL) {
            final ProgramImpl.BoolEvaluator a = l.bool();
            final ProgramImpl.BoolEvaluator b = r.bool();
            return f -> a.eval(f) == b.eval(f);
        }
        // A null-typed side only needs a null check on the other side, so no loose matching is
        // done.
        if (l.type().isNull() || r.type().isNull()) {
            CompiledExpr other = l.type().isNull() ? r : l;
            if (other.kind() != StaticType.Kind.OBJ) {
                // A numeric or boolean value is never null.
                return f -> false;
            }
            final ProgramImpl.ObjEvaluator o = other.obj();
            return f -> o.eval(f) == null;
        }
        // Loose matching: numbers and booleans compare by value, a numeric string
        // matches an equal number or boolean, anything else uses equals().
        final ProgramImpl.ObjEvaluator a = l.asObj();
        final ProgramImpl.ObjEvaluator b = r.asObj();
        return f -> looseEquals(a.eval(f), b.eval(f));
    }

    private static boolean looseEquals(Object x, Object y) {
        // Identical references, including two nulls, match before any conversion.
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        boolean xc = x instanceof Number || x instanceof Boolean;
        boolean yc = y instanceof Number || y instanceof Boolean;
        if (xc && yc) {
            return ProgramImpl.toDouble(x) == ProgramImpl.toDouble(y);
        }
        if (xc && y instanceof String s) {
            return parsesAsNumber(s) && ProgramImpl.toDouble(x) == ProgramImpl.toDouble(s);
        }
        if (yc && x instanceof String s) {
            return parsesAsNumber(s) && ProgramImpl.toDouble(y) == ProgramImpl.toDouble(s);
        }
        return x.equals(y);
    }

    private static boolean parsesAsNumber(String s) {
        try {
            // Surrounding whitespace is accepted because of trim; the parsed value is discarded
            // and only success or failure matters.
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static CompiledExpr ternary(ProgramImpl.BoolEvaluator c, CompiledExpr a, CompiledExpr b, int pos) {
        // The branches' common type decides the kind, and both branches are coerced to it. Only
        // the branch chosen by c is evaluated at runtime.
        StaticType type = StaticType.commonType(a.type(), b.type());
        return switch (type.kind()) {
            case NUM -> {
                final ProgramImpl.NumEvaluator x = a.asNum(pos);
                final ProgramImpl.NumEvaluator y = b.asNum(pos);
                yield CompiledExpr.ofNum(type.isInt(), f -> c.eval(f) ? x.eval(f) : y.eval(f));
            }
            case BOOL -> {
                final ProgramImpl.BoolEvaluator x = a.asBool(pos);
                final ProgramImpl.BoolEvaluator y = b.asBool(pos);
                yield CompiledExpr.ofBool(f -> c.eval(f) ? x.eval(f) : y.eval(f));
            }
            default -> {
                final ProgramImpl.ObjEvaluator x = a.asObj();
                final ProgramImpl.ObjEvaluator y = b.asObj();
                yield CompiledExpr.ofObj(type, f -> c.eval(f) ? x.eval(f) : y.eval(f));
            }
        };
    }

    static CompiledExpr elvis(CompiledExpr a, CompiledExpr b) {
        if (a.type().isNum() && b.type().isNum()) {
            final ProgramImpl.NumEvaluator x = a.num();
            final ProgramImpl.NumEvaluator y = b.num();
            // A zero left-hand value falls back to the right-hand side.
            return CompiledExpr.ofNum(a.isInt() && b.isInt(), f -> {
                double d = x.eval(f);
                // For example 0 ?: 5 gives 5 and 3 ?: 5 gives 3; NaN is not equal to 0, so a NaN
                // left value is kept.
                return d != 0 ? d : y.eval(f);
            });
        }
        // Otherwise a left-hand value that is not truthy falls back to the right-hand side.
        final ProgramImpl.ObjEvaluator x = a.asObj();
        final ProgramImpl.ObjEvaluator y = b.asObj();
        StaticType type = StaticType.commonType(a.type(), b.type());
        // The declared type stays obj-kinded: a common type that is not obj becomes ANY.
        return CompiledExpr.ofObj(type.isObj() ? type : StaticType.ANY, f -> {
            Object v = x.eval(f);
            // The left value is evaluated once and returned as is when toBool accepts it, so the
            // right side runs only on fallback.
            return ProgramImpl.toBool(v) ? v : y.eval(f);
        });
    }

    static CompiledExpr cast(boolean toInt, CompiledExpr v, int pos) {
        final ProgramImpl.NumEvaluator d = v.asNum(pos);
        // The int cast truncates toward zero, so -2.7 becomes -2. The double cast reuses the same
        // evaluator and changes only the int flag.
        return toInt ? CompiledExpr.ofNum(true, f -> (long) d.eval(f)) : CompiledExpr.ofNum(false, d);
    }
}
