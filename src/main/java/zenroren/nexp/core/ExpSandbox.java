/*
 * Holds what scripts of one engine may reach: accepted API package prefixes, the classes imported
 * for static use, and the double constants read from them. Prefixes are normalized to end with a
 * dot, so "com.acme" matches com.acme.Foo but not com.acmeutil.Foo. Constants are read once, at
 * import time, and a later import with the same field name replaces the earlier value.
 */
package zenroren.nexp.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fixed capability set of one engine: accepted packages plus the import catalogue. */
public final class ExpSandbox {

    private final List<Class<?>> imports = new ArrayList<>();
    private final List<String> apiPrefixes = new ArrayList<>();
    private final Map<String, Double> constants = new HashMap<>();

    public ExpSandbox(String... apiPackages) {
        for (String p : apiPackages) {
            apiPrefixes.add(p.endsWith(".") ? p : p + ".");
        }
    }

    /** Adds a class to the import catalogue and records its public static double fields as constants. */
    public void importStatic(Class<?> c) {
        imports.add(c);
        // getFields covers public fields, inherited ones included. Only primitive double statics
        // qualify, not Double.
        for (Field field : c.getFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    && field.getType() == double.class) {
                try {
                    constants.put(field.getName(), field.getDouble(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    boolean isApiClass(Class<?> c) {
        String name = c.getName();
        for (String prefix : apiPrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    boolean isImported(Class<?> c) {
        return imports.contains(c);
    }

    List<Class<?>> imports() {
        return imports;
    }

    Map<String, Double> constants() {
        return constants;
    }
}
