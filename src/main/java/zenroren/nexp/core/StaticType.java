/*
 * Models compile-time types as a kind (number, boolean, reference or void), an integer flag and
 * the Java class it maps to. Every number maps to double.class, and isInt records whether it is
 * integral. The method of maps host classes onto the shared constants, commonType merges two
 * operand or branch types, canHold checks assignment, boxed gives the wrapper, and describe
 * phrases a type for error messages. Equality is record equality over all three components, so
 * isString, isAny and isNull only match values equal to their constants.
 */
package zenroren.nexp.core;

/**
 * A compile-time type: a kind plus the class it maps to.
 *
 * <p>{@code kind} drives the lowering of operators onto {@code double},
 * {@code boolean} or reference code.
 */
record StaticType(StaticType.Kind kind, boolean isInt, Class<?> cls) {
   /**
    * INT and DOUBLE share double.class, so integral values are carried as doubles and only isInt
    * tells them apart.
    */
   static final StaticType INT = new StaticType(StaticType.Kind.NUM, true, double.class);
   static final StaticType DOUBLE = new StaticType(StaticType.Kind.NUM, false, double.class);
   static final StaticType BOOL = new StaticType(StaticType.Kind.BOOL, false, boolean.class);
   static final StaticType STRING = new StaticType(StaticType.Kind.OBJ, false, String.class);
   static final StaticType ANY = new StaticType(StaticType.Kind.OBJ, false, Object.class);
   static final StaticType NULL = new StaticType(StaticType.Kind.OBJ, false, Void.class);
   static final StaticType VOID = new StaticType(Kind.VOID, false, void.class);

   static StaticType of(Class<?> c) {
      // Any primitive other than void, boolean, double and float becomes INT: of(long.class) and
      // of(char.class) both give INT, while a wrapper such as Integer.class becomes an OBJ type.
      return c == void.class ? VOID : (
         c == boolean.class
            ? BOOL
            : (
               c != double.class && c != float.class
                  ? (c.isPrimitive() ? INT : new StaticType(StaticType.Kind.OBJ, false, c))
                  : DOUBLE
            )
      );
   }

   static StaticType commonType(StaticType a, StaticType b) {
      if (a.equals(b)) {
         return a;
      } else if (a.isNum() && b.isNum()) {
         // A mix such as INT with DOUBLE widens to DOUBLE; only INT with INT stays INT.
         return a.isInt && b.isInt ? INT : DOUBLE;
      } else if (a.isNull() && b.isObj()) {
         return b;
      } else {
         // Null joins any reference type as that type; any other mismatch, such as STRING with
         // BOOL, falls back to ANY.
         return b.isNull() && a.isObj() ? a : ANY;
      }
   }

   boolean isNum() {
      return this.kind == Kind.NUM;
   }

   boolean isObj() {
      return this.kind == Kind.OBJ;
   }

   boolean isString() {
      return this.equals(STRING);
   }

   boolean isAny() {
      return this.equals(ANY);
   }

   boolean isNull() {
      return this.equals(NULL);
   }

   /** Whether a slot of this type can hold a value of {@code value}'s type. */
   boolean canHold(StaticType value) {
      return switch (this.kind) {
         // Number and boolean slots accept each other's values as well as ANY.
         case NUM, BOOL ->
            value.isNum() || value.kind() == Kind.BOOL || value.isAny();
         case OBJ ->
            this.isAny() || value.isNull() || value.isAny() || value.isObj() && this.cls.isAssignableFrom(value.cls);
         case VOID -> false;
      };
   }

   /** The reference-type wrapper of a scalar type; other types are returned unchanged. */
   StaticType boxed() {
      return switch (this.kind) {
         case NUM -> new StaticType(StaticType.Kind.OBJ, false, this.isInt ? Integer.class : Double.class);
         case BOOL -> new StaticType(StaticType.Kind.OBJ, false, Boolean.class);
         default -> this;
      };
   }

   String describe() {
      return switch (this.kind) {
         case NUM -> "a number";
         case BOOL -> "a boolean";
         case OBJ -> this.isNull() ? "null" : (this.isAny() ? "a value" : this.cls.getSimpleName());
         case VOID -> "nothing";
      };
   }

   enum Kind {
      NUM,
      BOOL,
      OBJ,
      VOID;
   }
}
