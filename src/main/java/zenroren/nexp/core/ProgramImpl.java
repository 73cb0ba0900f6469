/*
 * Runs a compiled script against one set of inputs. Each eval call builds a fresh Frame, fills
 * input slots from positional arguments or a name map, then fills supplied values. It then runs
 * whichever evaluator was compiled, and the statement runner only when none was. Evaluators, slot
 * layout and input tables are fixed at construction and shared by all runs, while each run's
 * locals, result and return flag live in its own Frame. The coercion helpers turn a result of one
 * representation into the one the caller asked for.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpProgram;

import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/**
 * The compiled executable produced by {@link ProgramCompiler}: input layout, slot counts and
 * evaluators, reusable across evaluations. Every run gets its own {@link Frame}.
 */
final class ProgramImpl implements ExpProgram {

    interface NumEvaluator { double eval(Frame f); }

    interface BoolEvaluator { boolean eval(Frame f); }

    interface ObjEvaluator { Object eval(Frame f); }

    interface StatementRunner { void run(Frame f); }

    /** A direct input mapped to {@code args[argIndex]}, stored into {@code slot}. */
    record Input(int argIndex, String[] names, int slot) {
    }

    /** An object value filled from its supplier at the start of every run. */
    record SuppliedObj(Supplier<?> source, int slot) {
    }

    /** A numeric value filled from its supplier at the start of every run. */
    record SuppliedNum(DoubleSupplier source, int slot) {
    }

    /**
     * Per-evaluation mutable state: object and numeric locals, the result, and the return flag.
     */
    static final class Frame {
        /**
         * Object-typed locals and inputs, indexed by slot number.
         */
        final Object[] objects;
        /**
         * Numeric and boolean locals, with booleans stored as 0.0 or 1.0.
         */
        final double[] numbers;
        /**
         * Set by the statement runner; the single-expression paths leave it unused.
         */
        Object result;
        /**
         * Set by a return statement so an enclosing statement list stops running further
         * statements.
         */
        boolean returned;

        Frame(int objectSlots, int numberSlots) {
            // A zero-length array has no elements to write, so one shared empty instance serves
            // every frame without allocating.
            objects = objectSlots == 0 ? NO_OBJECTS : new Object[objectSlots];
            numbers = numberSlots == 0 ? NO_NUMBERS : new double[numberSlots];
        }
    }

    private static final Object[] NO_OBJECTS = new Object[0];
    private static final double[] NO_NUMBERS = new double[0];

    private final Input[] objInputs, numInputs;
    private final SuppliedObj[] suppliedObjs;
    private final SuppliedNum[] suppliedNums;
    private final int inputCount, objectSlots, numberSlots;
    private final Set<String> usedMembers;

    private final NumEvaluator num;
    private final BoolEvaluator bool;
    private final ObjEvaluator obj;
    /**
     * Runs the script's statements and leaves the result in the frame; {@code null} when the
     * script compiled to a single expression.
     */
    private final StatementRunner body;

    ProgramImpl(Input[] objInputs, Input[] numInputs, SuppliedObj[] suppliedObjs,
                SuppliedNum[] suppliedNums, int inputCount, int objectSlots, int numberSlots,
                Set<String> usedMembers, NumEvaluator num, BoolEvaluator bool, ObjEvaluator obj,
                StatementRunner body) {
        this.objInputs = objInputs;
        this.numInputs = numInputs;
        this.suppliedObjs = suppliedObjs;
        this.suppliedNums = suppliedNums;
        this.inputCount = inputCount;
        this.objectSlots = objectSlots;
        this.numberSlots = numberSlots;
        this.usedMembers = usedMembers;
        this.num = num;
        this.bool = bool;
        this.obj = obj;
        this.body = body;
    }

    private Frame frameFromArgs(Object[] args) {
        // Only the positional path checks the count; the named-map path accepts any map.
        if (args.length != inputCount) {
            throw new IllegalArgumentException("expected " + inputCount + " inputs, got " + args.length);
        }
        Frame f = new Frame(objectSlots, numberSlots);
        for (Input in : objInputs) f.objects[in.slot] = args[in.argIndex];
        // Numeric slots take coerced values, so a null or non-numeric argument becomes 0.0.
        for (Input in : numInputs) f.numbers[in.slot] = toDouble(args[in.argIndex]);
        // Supplier values are read after the inputs and again on every run, so each evaluation
        // sees the supplier's current value.
        readSuppliedValues(f);
        return f;
    }

    private Frame frameFromNamedVars(Map<String, Object> vars) {
        Frame f = new Frame(objectSlots, numberSlots);
        // A binding reachable by several names takes the first non-null value among them in order,
        // and an absent binding yields null, or 0.0 for a numeric slot.
        for (Input in : objInputs) f.objects[in.slot] = firstPresent(vars, in.names);
        for (Input in : numInputs) f.numbers[in.slot] = toDouble(firstPresent(vars, in.names));
        readSuppliedValues(f);
        return f;
    }

    private void readSuppliedValues(Frame f) {
        for (SuppliedObj s : suppliedObjs) f.objects[s.slot] = s.source.get();
        for (SuppliedNum s : suppliedNums) f.numbers[s.slot] = s.source.getAsDouble();
    }

    private static Object firstPresent(Map<String, Object> vars, String[] names) {
        // A name mapped to null counts as absent: with names {a, b} and vars {a=null, b=3}, the
        // result is 3.
        for (String n : names) {
            Object v = vars.get(n);
            if (v != null) return v;
        }
        return null;
    }

    @Override public double evalDouble(Object... inputs) {
        return runDouble(frameFromArgs(inputs));
    }

    @Override public boolean evalBool(Object... inputs) {
        return runBool(frameFromArgs(inputs));
    }

    @Override public Object eval(Object... inputs) {
        return run(frameFromArgs(inputs));
    }

    @Override public double evalDouble(Map<String, Object> vars) {
        return runDouble(frameFromNamedVars(vars));
    }

    @Override public boolean evalBool(Map<String, Object> vars) {
        return runBool(frameFromNamedVars(vars));
    }

    @Override public Object eval(Map<String, Object> vars) {
        return run(frameFromNamedVars(vars));
    }

    @Override public Set<String> usedMembers() {
        return usedMembers;
    }

    /**
     * Tries the evaluator closest to a double first, so a numeric expression returns without
     * boxing; the body runs only when no evaluator was compiled.
     */
    private double runDouble(Frame f) {
        if (num != null) return num.eval(f);
        if (bool != null) return bool.eval(f) ? 1.0 : 0.0;
        if (obj != null) return toDouble(obj.eval(f));
        body.run(f);
        return toDouble(f.result);
    }

    /**
     * Prefers the boolean evaluator, then treats any nonzero number as true, before falling back
     * to object coercion or the body.
     */
    private boolean runBool(Frame f) {
        if (bool != null) return bool.eval(f);
        if (num != null) return num.eval(f) != 0.0;
        if (obj != null) return toBool(obj.eval(f));
        body.run(f);
        return toBool(f.result);
    }

    private Object run(Frame f) {
        // An object evaluator exists for every single-expression script, so only statement scripts
        // reach the body.
        if (obj != null) return obj.eval(f);
        body.run(f);
        return f.result;
    }

    /** Boxes an exact numeric result as an {@code Integer} or {@code Long}. */
    static Number boxInt(double v) {
        // Truncates toward zero and picks Integer when the value fits an int: 5.0 gives Integer 5,
        // and 3e9 gives Long 3000000000 because the int cast changes it.
        long l = (long) v;
        return l == (int) l ? (Number) (int) l : l;
    }

    // --- coercions ----------------------------------------------------------------------------

    /** Coerces a value: numbers widen by value, booleans become 0/1, strings parse leniently. */
    static double toDouble(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof Boolean b) return b ? 1.0 : 0.0;
        if (o instanceof String s) {
            // Surrounding whitespace is ignored, so " 2.5 " gives 2.5, and an unparseable string
            // gives 0.0; null and other types also give 0.0.
            try { return Double.parseDouble(s.trim()); }
            catch (NumberFormatException ignored) { return 0.0; }
        }
        return 0.0;
    }

    static boolean toBool(Object o) {
        // Any other non-null object counts as true, so the string "false" yields true.
        if (o instanceof Boolean b) return b;
        if (o instanceof Number n) return n.doubleValue() != 0.0;
        return o != null;
    }

}
