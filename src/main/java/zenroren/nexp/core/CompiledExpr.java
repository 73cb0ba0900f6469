/*
 * Holds one compiled expression as its static type plus a single evaluator picked by that type's
 * kind. Int and double values both run in the num lane as doubles, booleans run in the bool lane,
 * and objects and void calls run in the obj lane. The as* converters adapt an expression to
 * whatever lane its consumer needs, so callers can combine expressions of any kind without
 * checking them first.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

/** A compiled expression: its static type plus exactly one lane's evaluator ({@link #kind}). */
record CompiledExpr(
        StaticType type,
        ProgramImpl.NumEvaluator num,
        ProgramImpl.BoolEvaluator bool,
        ProgramImpl.ObjEvaluator obj) {

    static CompiledExpr ofNum(boolean isInt, ProgramImpl.NumEvaluator num) {
        return new CompiledExpr(isInt ? StaticType.INT : StaticType.DOUBLE, num, null, null);
    }

    static CompiledExpr ofBool(ProgramImpl.BoolEvaluator bool) {
        return new CompiledExpr(StaticType.BOOL, null, bool, null);
    }

    static CompiledExpr ofObj(StaticType type, ProgramImpl.ObjEvaluator obj) {
        return new CompiledExpr(type, null, null, obj);
    }

    StaticType.Kind kind() {
        return type.kind();
    }

    static ExpException noValue(int pos) {
        return new ExpException("that returns nothing, it has no value", pos);
    }

    boolean isInt() {
        return type.isNum() && type.isInt();
    }

    ProgramImpl.NumEvaluator asNum(int pos) {
        return switch (kind()) {
            case NUM -> num;
            case BOOL -> f -> bool.eval(f) ? 1.0 : 0.0;
            case OBJ -> f -> ProgramImpl.toDouble(obj.eval(f));
            case VOID -> throw noValue(pos);
        };
    }

    ProgramImpl.BoolEvaluator asBool(int pos) {
        return switch (kind()) {
            // Any nonzero number, NaN included, counts as true.
            case NUM -> f -> num.eval(f) != 0.0;
            case BOOL -> bool;
            case OBJ -> f -> ProgramImpl.toBool(obj.eval(f));
            case VOID -> throw noValue(pos);
        };
    }

    /**
     * Int-typed numbers are boxed through ProgramImpl.boxInt rather than autoboxed to Double. A
     * void expression hands back its own obj evaluator unchanged.
     */
    ProgramImpl.ObjEvaluator asObj() {
        return switch (kind()) {
            case NUM -> type.isInt()
                    ? f -> ProgramImpl.boxInt(num.eval(f))
                    : f -> num.eval(f);
            case BOOL -> f -> bool.eval(f);
            case OBJ -> obj;
            case VOID -> obj;
        };
    }

    /** Runs an expression in statement position, discarding its value. */
    ProgramImpl.StatementRunner discardingResult() {
        return switch (kind()) {
            case NUM -> num::eval;
            case BOOL -> bool::eval;
            case OBJ -> obj::eval;
            case VOID -> obj::eval;
        };
    }
}
