package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Resolves member accesses, calls and functions in scripts against the host API,
 * applying the sandbox's allow and deny rules.
 */
final class SandboxMembers {
   /**
    * Checked on the name as written and again on every derived candidate name, so "class" cannot
    * reach getClass() through the getter's "get" form.
    */
   private static final Set<String> FORBIDDEN_NAMES = Set.of(
      "getClass", "class", "forName", "getClassLoader", "classLoader",
      "loadClass", "defineClass", "getMethod", "getMethods", "getDeclaredMethod",
      "getDeclaredMethods", "getField", "getFields", "getDeclaredField",
      "getDeclaredFields", "getConstructor", "getConstructors",
      "getDeclaredConstructor", "getDeclaredConstructors", "newInstance",
      "invoke", "setAccessible", "getResource", "getResourceAsStream",
      "getRuntime", "exec", "exit", "halt", "load", "loadLibrary",
      "getenv", "getProperty", "setProperty", "getProperties", "getSystemClassLoader",
      "getContextClassLoader", "setContextClassLoader", "lookup", "findVirtual",
      "findStatic", "findClass", "unreflect", "wait", "notify", "notifyAll",
      "finalize"
   );
   /**
    * String members are reachable only through this list, and only when String itself declares
    * them.
    */
   private static final Set<String> ALLOWED_STRING_METHODS = Set.of(
      "length", "isEmpty", "isBlank", "contains", "startsWith", "endsWith",
      "indexOf", "substring", "toLowerCase", "toUpperCase", "trim", "equals",
      "equalsIgnoreCase", "charAt", "matches", "replace", "toString", "hashCode"
   );
   private final ExpSandbox sandbox;

   SandboxMembers(ExpSandbox sandbox) {
      this.sandbox = sandbox;
   }

   /** The class whose methods a {@code .} access on this type resolves against; throws unless allowed. */
   Class<?> classToLookUpOn(StaticType receiver, String name, int pos) {
      // The name is rejected before the receiver is considered, so a forbidden name gives this
      // error on any type.
      if (FORBIDDEN_NAMES.contains(name)) {
         throw new ExpException("'" + name + "' is not allowed", pos);
      } else if (receiver.isObj() && !receiver.isNull()) {
         // A receiver of unknown static type resolves members as if it were a String.
         if (receiver.isAny() || receiver.isString()) {
            return String.class;
         } else if (this.sandbox.isApiClass(receiver.cls())) {
            return receiver.cls();
         }
      }

      throw new ExpException("can't use '." + name + "' on " + receiver.describe(), pos);
   }

   /** Resolve a read {@code target.name}: a no-argument accessor {@code name()} first, then bean getters — never setters. */
   Method getter(Class<?> owner, String name, int pos) {
      String cap = capitalize(name);

      // Order: name(), getName(), isName(), then the unprefixed form; "getAge" finally tries
      // age(). A null unprefixed form finds nothing.
      for (String candidate : new String[]{name, "get" + cap, "is" + cap, beanPlainName(name)}) {
         for (Method m : this.candidates(owner, candidate, 0, false)) {
            // A read must produce a value, so a void accessor is never used even when it matches.
            if (m.getReturnType() != void.class) {
               return m;
            }
         }
      }

      throw new ExpException("unknown member '" + name + "' on " + owner.getSimpleName(), pos);
   }

   /** Resolve a write {@code target.name = value}: try a plain setter {@code name(x)} then the
    *  bean setter {@code setName(x)}; String is never writable. */
   Method setter(Class<?> owner, String name, CompiledExpr value, int pos) {
      // A plain name(x) wins over setName(x); "age" tries age(x), else setAge(x).
      String setterName = this.candidates(owner, name, 1, false).isEmpty() ? "set" + capitalize(name) : name;

      // String is excluded even though it has one-argument members such as contains.
      if (owner != String.class && !this.candidates(owner, setterName, 1, false).isEmpty()) {
         // Resolution and argument cost checking go through method(), with the assigned value as
         // the only argument.
         return this.method(owner, setterName, List.of(value), pos);
      }

      throw new ExpException("'" + name + "' can't be set on " + owner.getSimpleName(), pos);
   }

   /** Resolve an instance call {@code receiver.name(args)}: the name as written, then without its
    *  {@code get}/{@code is}/{@code set} prefix, then as the bean form of a bare property name. */
   Method method(Class<?> owner, String name, List<CompiledExpr> args, int pos) {
      int arity = args.size();
      String plain = beanPlainName(name);
      List<Method> found = this.candidates(owner, name, arity, false);

      if (found.isEmpty()) {
         found = this.candidates(owner, plain, arity, false);
      }

      if (found.isEmpty()) {
         found = this.beanCandidates(owner, name, arity);
      }

      if (found.isEmpty()) {
         // plain may be null when the name has no get/is/set prefix.
         throw this.unknownOrWrongArity(List.of(owner), name, plain, arity, false, pos);
      }

      return cheapestOverload(found, name, args, pos);
   }

   /** Resolve a call with no receiver {@code name(args)}: a static method of any imported class. */
   Method function(String name, List<CompiledExpr> args, int pos) {
      List<Method> found = new ArrayList<>();

      // Overloads from all imports compete together; on equal cost the earliest import wins.
      for (Class<?> imported : this.sandbox.imports()) {
         found.addAll(this.candidates(imported, name, args.size(), true));
      }

      if (found.isEmpty()) {
         throw this.unknownOrWrongArity(this.sandbox.imports(), name, null, args.size(), true, pos);
      } else {
         return cheapestOverload(found, name, args, pos);
      }
   }

   /** The overload with the cheapest implicit conversion, or an error naming the argument types. */
   private static Method cheapestOverload(List<Method> found, String name, List<CompiledExpr> args, int pos) {
      Method best = null;
      int bestCost = Integer.MAX_VALUE;

      for (Method m : found) {
         int cost = conversionCost(m.getParameterTypes(), args);
         // Strict less-than keeps the first of equal-cost overloads. getMethods() order is
         // unspecified, so ties within one class are unspecified too.
         if (cost >= 0 && cost < bestCost) {
            best = m;
            bestCost = cost;
         }
      }

      if (best == null) {
         StringJoiner types = new StringJoiner(", ");

         for (CompiledExpr a : args) {
            types.add(a.type().describe());
         }

         throw new ExpException("'" + name + "' can't take (" + types + ")", pos);
      } else {
         return best;
      }
   }

   /** Distinguish "not a member" from "wrong number of arguments": probe which arities would resolve. */
   private ExpException unknownOrWrongArity(List<Class<?>> owners, String name, String plain, int arity, boolean statics, int pos) {
      StringJoiner arities = new StringJoiner(" or ");

      // Only arities 0 to 8 are probed; a member with more parameters is reported as unknown.
      for (int k = 0; k <= 8; k++) {
         for (Class<?> owner : owners) {
            if (!this.candidates(owner, name, k, statics).isEmpty() || !this.candidates(owner, plain, k, false).isEmpty()
               || !statics && !this.beanCandidates(owner, name, k).isEmpty()) {
               arities.add(String.valueOf(k));
               // One owner is enough per arity, so no arity is listed twice.
               break;
            }
         }
      }

      if (arities.length() > 0) {
         return new ExpException("'" + name + "' takes " + arities + " arguments, not " + arity, pos);
      } else if (statics) {
         return new ExpException("unknown function '" + name + "'", pos);
      } else {
         // Instance lookups pass a single owner, so the first is the receiver class.
         return new ExpException("unknown member '" + name + "' on " + owners.getFirst().getSimpleName(), pos);
      }
   }

   /** {@code getName()}/{@code isName()}/{@code setName(x)} for a bare property name called as a method. */
   private List<Method> beanCandidates(Class<?> owner, String name, int arity) {
      String cap = capitalize(name);
      // Only get/is fit zero arguments and set fits one; other arities have no bean form.
      if (arity == 0) {
         List<Method> found = this.candidates(owner, "get" + cap, 0, false);
         return found.isEmpty() ? this.candidates(owner, "is" + cap, 0, false) : found;
      } else {
         return arity == 1 ? this.candidates(owner, "set" + cap, 1, false) : List.of();
      }
   }

   /** Reachable methods with the given name and arity, filtered by the current allow/deny rules. */
   private List<Method> candidates(Class<?> owner, String name, int arity, boolean statics) {
      List<Method> out = new ArrayList<>();
      if (name != null && !FORBIDDEN_NAMES.contains(name)) {
         for (Method m : owner.getMethods()) {
            if (m.getParameterCount() == arity && m.getName().equals(name)) {
               // The returned method may be a superclass declaration in place of a bridge.
               m = this.allowedTarget(owner, m, statics);
               if (m != null) {
                  out.add(m);
               }
            }
         }

         return out;
      } else {
         return out;
      }
   }

   /** All allowed methods reachable on {@code owner}, static or instance. */
   List<Method> reachable(Class<?> owner, boolean statics) {
      List<Method> out = new ArrayList<>();
      for (Method m : owner.getMethods()) {
         if (!FORBIDDEN_NAMES.contains(m.getName())) {
            m = this.allowedTarget(owner, m, statics);
            if (m != null) {
               out.add(m);
            }
         }
      }
      return out;
   }

   /** Return the callable target when this member is a callable, allowed API member. */
   private Method allowedTarget(Class<?> owner, Method m, boolean statics) {
      // Static and instance members never mix: functions see only static methods, member access
      // only instance ones.
      if (Modifier.isStatic(m.getModifiers()) != statics) {
         return null;
      } else {
         if (m.isBridge() || m.isSynthetic()) {
            // The bridge is replaced before the declaring-class check, so that check sees the real
            // declarer.
            m = accessBridgeTarget(owner, m);
            if (m == null) {
               return null;
            }
         }
         boolean allowed;

         if (owner == String.class) {
            allowed = m.getDeclaringClass() == String.class
               && ALLOWED_STRING_METHODS.contains(m.getName());
         } else if (statics) {
            // The declaring class must be imported itself, so a static method inherited from a
            // non-imported superclass is refused.
            allowed = this.sandbox.isImported(m.getDeclaringClass());
         } else {
            allowed = this.sandbox.isApiClass(m.getDeclaringClass());
         }

         return allowed ? m : null;
      }
   }

   /** For a bridge method on {@code owner}, the public non-bridge declaration in a superclass, or null. */
   private static Method accessBridgeTarget(Class<?> owner, Method bridge) {
      try {
         // The owner's public method with this signature must itself be a bridge; otherwise there
         // is nothing to redirect.
         if (!owner.getMethod(bridge.getName(), bridge.getParameterTypes()).isBridge()) {
            return null;
         }
      } catch (NoSuchMethodException e) {
         return null;
      }

      // Only superclasses are searched, never interfaces.
      for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
         try {
            Method real = c.getDeclaredMethod(bridge.getName(), bridge.getParameterTypes());
            if (Modifier.isPublic(real.getModifiers()) && !real.isBridge()) {
               return real;
            }
         } catch (NoSuchMethodException ignored) {
         }
      }

      return null;
   }

   /** Sum of per-argument conversion costs (0 is an exact match), or -1 if any argument cannot fit. */
   private static int conversionCost(Class<?>[] params, List<CompiledExpr> args) {
      int total = 0;

      // params.length equals args.size(), since candidates matched on arity.
      for (int k = 0; k < params.length; k++) {
         int c = conversionCost(params[k], args.get(k).type());
         if (c < 0) {
            return -1;
         }

         total += c;
      }

      return total;
   }

   /**
    * Costs: exact 0, widening, narrowing or subtype 1, unknown-type value 2, boxing or Object 3,
    * no fit -1. A number picks f(double) at 0 over f(int) at 1 and f(Object) at 3.
    */
   private static int conversionCost(Class<?> p, StaticType a) {
      return switch (a.kind()) {
         case NUM -> {
            if (p == double.class) {
               yield 0;
            } else if (isPrimitiveNumber(p)) {
               yield 1;
            } else {
               // Of the wrappers, only Double and Integer accept a number; Long or Float
               // parameters do not fit.
               yield p != Object.class && p != Number.class
                  && p != Double.class && p != Integer.class ? -1 : 3;
            }
         }
         case BOOL -> p == boolean.class ? 0 : (p != Boolean.class && p != Object.class ? -1 : 3);
         case OBJ -> {
            if (a.isNull()) {
               // null fits any reference parameter but no primitive.
               yield p.isPrimitive() ? -1 : 1;
            } else if (a.isAny()) {
               // A value of unknown type is accepted for every parameter type, primitives
               // included.
               yield 2;
            } else {
               yield p.isAssignableFrom(a.cls()) ? (p == a.cls() ? 0 : 1) : -1;
            }
         }
         case VOID -> -1;
      };
   }

   /**
    * char and boolean are not counted as numbers.
    */
   static boolean isPrimitiveNumber(Class<?> p) {
      return p == double.class || p == float.class || p == int.class
         || p == long.class || p == short.class || p == byte.class;
   }

   static String beanPlainName(String name) {
      for (String prefix : new String[]{"get", "is", "set"}) {
         // The letter after the prefix must be upper case: "getter" and "get" give null, "isOk"
         // gives "ok", "isURL" gives "uRL".
         if (name.length() > prefix.length() && name.startsWith(prefix) && Character.isUpperCase(name.charAt(prefix.length()))) {
            return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
         }
      }

      return null;
   }

   private static String capitalize(String name) {
      // An empty name is returned unchanged.
      return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }
}
