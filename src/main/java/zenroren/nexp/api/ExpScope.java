package zenroren.nexp.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

/** The names a script may read: positional inputs and values the host supplies on every run. */
public final class ExpScope {

    /** What one or more names stand for. Compared by identity, so aliases share one binding. */
    public static final class Binding {
        private final int argIndex;
        private final Class<?> type;
        private final DoubleSupplier numSource;
        private final Supplier<?> objSource;

        private Binding(int argIndex, Class<?> type, DoubleSupplier numSource, Supplier<?> objSource) {
            this.argIndex = argIndex;
            this.type = type;
            this.numSource = numSource;
            this.objSource = objSource;
        }

        public boolean isInput() {
            return argIndex >= 0;
        }

        /** The position of an input in {@code eval(Object...)}; -1 for a supplied value. */
        public int argIndex() {
            return argIndex;
        }

        public Class<?> type() {
            return type;
        }

        public boolean isNumber() {
            return numSource != null;
        }

        public DoubleSupplier numSource() {
            return numSource;
        }

        public Supplier<?> objSource() {
            return objSource;
        }
    }

    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    private int inputCount;

    /** Declares the next positional input. */
    public ExpScope input(String name, Class<?> type) {
        bindings.put(name, new Binding(inputCount++, type, null, null));
        return this;
    }

    /** Declares a number read from {@code source} at the start of every run. */
    public ExpScope number(String name, DoubleSupplier source) {
        bindings.put(name, new Binding(-1, double.class, source, null));
        return this;
    }

    /** Declares an object read from {@code source} at the start of every run. */
    public <T> ExpScope value(String name, Class<T> type, Supplier<? extends T> source) {
        bindings.put(name, new Binding(-1, type, null, source));
        return this;
    }

    /** Gives the binding of {@code existing} one more name. */
    public ExpScope alias(String name, String existing) {
        bindings.put(name, bindings.get(existing));
        return this;
    }

    /** Each name with its binding, in declaration order; callers read it but must not modify it. */
    public Map<String, Binding> bindings() {
        return bindings;
    }

    /** The binding of {@code name}, or null if the scope has no such name. */
    public Binding binding(String name) {
        return bindings.get(name);
    }

    /** Every name bound to {@code b}, in declaration order. */
    public List<String> namesOf(Binding b) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Binding> e : bindings.entrySet()) {
            if (e.getValue() == b) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /** How many inputs were declared: the argument count of {@code eval(Object...)}. */
    public int inputCount() {
        return inputCount;
    }
}
