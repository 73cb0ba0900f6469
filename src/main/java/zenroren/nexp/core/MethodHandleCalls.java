/*
 * Turns a resolved reflective Method into a CompiledExpr that calls it through a MethodHandle,
 * looked up once at compile time with the public lookup. When the call is not null-safe and every
 * parameter is a primitive number fed by a numeric argument, call first tries a direct path that
 * passes doubles unboxed. That path covers instance methods with zero or one argument and
 * numeric-result static methods with up to four arguments. Any other call goes to boxedCall, which
 * spreads boxed arguments from an Object array. Char results become one-character strings, and
 * exceptions thrown by the target propagate as they are.
 */
package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.List;

/** Direct invokers bound once per call site: unboxed num ABIs, or a generic boxed handle. */
final class MethodHandleCalls {

    /**
     * The public lookup finds only public members of public classes; a failed lookup becomes the
     * ExpException below.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.publicLookup();
    private static final MethodHandle CHAR_TO_STRING = charToString();
    /**
     * A shared empty array means zero-argument boxed calls allocate nothing per evaluation.
     */
    private static final Object[] NO_ARGS = new Object[0];

    static CompiledExpr call(
            Method m, Class<?> owner, CompiledExpr recv, List<CompiledExpr> args, boolean nullSafe, int pos) {
        // A void argument is rejected before any lookup.
        for (CompiledExpr a : args) {
            if (a.kind() == StaticType.Kind.VOID) {
                throw CompiledExpr.noValue(pos);
            }
        }
        // The type is built from the method's exact declared types so the lookup resolves that
        // exact method. findVirtual adds the receiver as the first handle parameter.
        MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        MethodHandle handle;
        try {
            handle = recv == null
                    ? LOOKUP.findStatic(owner, m.getName(), type)
                    : LOOKUP.findVirtual(owner, m.getName(), type);
        } catch (ReflectiveOperationException e) {
            throw new ExpException("can't call '" + m.getName() + "' on " + owner.getSimpleName(), pos);
        }
        Class<?> ret = m.getReturnType();
        // Scripts have no char type, so a char result is passed through String.valueOf(char) and
        // typed as String.
        if (ret == char.class) {
            handle = MethodHandles.filterReturnValue(handle, CHAR_TO_STRING);
            ret = String.class;
        }
        StaticType returnType = StaticType.of(ret);
        Class<?>[] params = m.getParameterTypes();
        ProgramImpl.ObjEvaluator receiver = recv == null ? null : recv.obj();
        // A String member called on an expression not statically typed string, such as one typed
        // any, receives the value's toString. Null stays null.
        if (receiver != null && owner == String.class && !recv.type().isString()) {
            receiver = toStringUnlessNull(receiver);
        }
        boolean onlyNumberArgs = true;
        for (int k = 0; k < params.length; k++) {
            // This assumes at least as many arguments as parameters. With zero parameters the flag
            // stays true.
            onlyNumberArgs &= SandboxMembers.isPrimitiveNumber(params[k]) && args.get(k).type().isNum();
        }
        // No unboxed ABI for null-safe calls (the null check needs a boxed receiver).
        if (!nullSafe && onlyNumberArgs) {
            CompiledExpr unboxed = receiver == null
                    ? unboxedStaticCall(handle, returnType, args)
                    : unboxedInstanceCall(handle, returnType, receiver, args);
            // Null means no direct shape fits, so the call falls back to the boxed path.
            if (unboxed != null) {
                return unboxed;
            }
        }
        return boxedCall(handle, returnType, receiver, args, nullSafe);
    }

    // ── unboxed paths (num ABI, all-double signature) ──

    private static ProgramImpl.ObjEvaluator toStringUnlessNull(ProgramImpl.ObjEvaluator recv) {
        return f -> {
            Object v = recv.eval(f);
            return (v == null || v instanceof String) ? v : v.toString();
        };
    }

    /**
     * explicitCastArguments converts each argument and the result as a Java cast would: an int
     * result widens to double, a double argument narrows to an int parameter, and the Object
     * receiver is cast to the owner class at run time. This lets a fixed lambda shape using
     * invokeExact serve any method with a matching arity.
     */
    private static MethodHandle castSignature(MethodHandle handle, Class<?> ret, Class<?>... params) {
        return MethodHandles.explicitCastArguments(handle, MethodType.methodType(ret, params));
    }

    private static CompiledExpr unboxedInstanceCall(
            MethodHandle handle, StaticType returnType, ProgramImpl.ObjEvaluator receiver, List<CompiledExpr> args) {
        // With no arguments, all four result kinds get a direct path, with the receiver as the
        // single Object parameter.
        if (args.isEmpty()) {
            return switch (returnType.kind()) {
                case NUM -> {
                    MethodHandle h = castSignature(handle, double.class, Object.class);
                    yield CompiledExpr.ofNum(returnType.isInt(), f -> {
                        try {
                            // invokeExact requires the call-site types to match the cast handle
                            // exactly, hence the double result cast and Object receiver.
                            return (double) h.invokeExact(receiver.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case BOOL -> {
                    MethodHandle h = castSignature(handle, boolean.class, Object.class);
                    yield CompiledExpr.ofBool(f -> {
                        try {
                            return (boolean) h.invokeExact(receiver.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case OBJ -> {
                    MethodHandle h = castSignature(handle, Object.class, Object.class);
                    yield CompiledExpr.ofObj(returnType, f -> {
                        try {
                            return (Object) h.invokeExact(receiver.eval(f));
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
                case VOID -> {
                    MethodHandle h = castSignature(handle, void.class, Object.class);
                    yield CompiledExpr.ofObj(StaticType.VOID, f -> {
                        try {
                            h.invokeExact(receiver.eval(f));
                            return null;
                        } catch (Throwable t) {
                            throw rethrow(t);
                        }
                    });
                }
            };
        }
        // Instance methods with two or more arguments have no direct path; null sends them to
        // boxedCall.
        if (args.size() != 1) {
            return null;
        }
        ProgramImpl.NumEvaluator a = args.getFirst().num();
        return switch (returnType.kind()) {
            case NUM -> {
                MethodHandle h = castSignature(handle, double.class, Object.class, double.class);
                yield CompiledExpr.ofNum(returnType.isInt(), f -> {
                    try {
                        return (double) h.invokeExact(receiver.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case BOOL -> {
                MethodHandle h = castSignature(handle, boolean.class, Object.class, double.class);
                yield CompiledExpr.ofBool(f -> {
                    try {
                        return (boolean) h.invokeExact(receiver.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case OBJ -> {
                MethodHandle h = castSignature(handle, Object.class, Object.class, double.class);
                yield CompiledExpr.ofObj(returnType, f -> {
                    try {
                        return (Object) h.invokeExact(receiver.eval(f), a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case VOID -> {
                MethodHandle h = castSignature(handle, void.class, Object.class, double.class);
                yield CompiledExpr.ofObj(StaticType.VOID, f -> {
                    try {
                        h.invokeExact(receiver.eval(f), a.eval(f));
                        return null;
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
        };
    }

    private static CompiledExpr unboxedStaticCall(MethodHandle handle, StaticType returnType, List<CompiledExpr> args) {
        // Only numeric results take the static direct path; boolean, object and void static
        // results go boxed.
        if (!returnType.isNum()) {
            return null;
        }
        boolean isInt = returnType.isInt();
        return switch (args.size()) {
            case 0 -> {
                MethodHandle h = castSignature(handle, double.class);
                yield CompiledExpr.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact();
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 1 -> {
                MethodHandle h = castSignature(handle, double.class, double.class);
                ProgramImpl.NumEvaluator a = args.getFirst().num();
                yield CompiledExpr.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 2 -> {
                MethodHandle h = castSignature(handle, double.class, double.class, double.class);
                ProgramImpl.NumEvaluator a = args.get(0).num();
                ProgramImpl.NumEvaluator b = args.get(1).num();
                yield CompiledExpr.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 3 -> {
                MethodHandle h = castSignature(handle, double.class, double.class, double.class, double.class);
                ProgramImpl.NumEvaluator a = args.get(0).num();
                ProgramImpl.NumEvaluator b = args.get(1).num();
                ProgramImpl.NumEvaluator c = args.get(2).num();
                yield CompiledExpr.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f), c.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            case 4 -> {
                MethodHandle h = castSignature(
                        handle, double.class, double.class, double.class, double.class, double.class);
                ProgramImpl.NumEvaluator a = args.get(0).num();
                ProgramImpl.NumEvaluator b = args.get(1).num();
                ProgramImpl.NumEvaluator c = args.get(2).num();
                ProgramImpl.NumEvaluator d = args.get(3).num();
                yield CompiledExpr.ofNum(isInt, f -> {
                    try {
                        return (double) h.invokeExact(a.eval(f), b.eval(f), c.eval(f), d.eval(f));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                });
            }
            // More than four arguments fall back to the boxed path.
            default -> null;
        };
    }

    // ── generic boxed path (Object[] spreader) ──

    private static CompiledExpr boxedCall(
            MethodHandle handle, StaticType returnType, ProgramImpl.ObjEvaluator recv, List<CompiledExpr> args,
            boolean nullSafe) {
        // Arguments are read through their obj lanes, so int values are boxed via
        // ProgramImpl.boxInt.
        int n = args.size();
        ProgramImpl.ObjEvaluator[] a = new ProgramImpl.ObjEvaluator[n];
        for (int k = 0; k < n; k++) {
            a[k] = args.get(k).asObj();
        }
        // The handle is cast to all-Object parameters and result, unboxing as needed; a null
        // argument to a primitive parameter becomes zero, and a void result becomes null. Then the
        // last n parameters are gathered from one Object[]. For an instance call the receiver
        // stays the leading parameter, hence invokeExact(self, values).
        MethodHandle spread = MethodHandles
                .explicitCastArguments(handle, MethodType.genericMethodType(handle.type().parameterCount()))
                .asSpreader(Object[].class, n);
        ProgramImpl.ObjEvaluator call;
        if (recv == null) {
            call = f -> {
                Object[] values = evalAll(a, f);
                try {
                    return (Object) spread.invokeExact(values);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            };
        } else {
            call = f -> {
                Object self = recv.eval(f);
                // A null receiver in a null-safe call yields null without evaluating the
                // arguments.
                if (nullSafe && self == null) {
                    return null;
                }
                Object[] values = evalAll(a, f);
                try {
                    return (Object) spread.invokeExact(self, values);
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            };
        }
        // Null-safe results may be null, so they stay in the obj lane with the boxed form of the
        // return type.
        if (nullSafe) {
            return CompiledExpr.ofObj(returnType.boxed(), call);
        }
        return switch (returnType.kind()) {
            // A boxed result is read back into its lane; for example, an Integer from an int
            // method is turned back into a double via Number.doubleValue.
            case NUM -> CompiledExpr.ofNum(returnType.isInt(), f -> ((Number) call.eval(f)).doubleValue());
            case BOOL -> CompiledExpr.ofBool(f -> (Boolean) call.eval(f));
            case OBJ -> CompiledExpr.ofObj(returnType, call);
            case VOID -> CompiledExpr.ofObj(StaticType.VOID, call);
        };
    }

    private static Object[] evalAll(ProgramImpl.ObjEvaluator[] a, ProgramImpl.Frame f) {
        // Arguments are evaluated left to right, before the target is invoked.
        if (a.length == 0) {
            return NO_ARGS;
        }
        Object[] values = new Object[a.length];
        for (int k = 0; k < a.length; k++) {
            values[k] = a[k].eval(f);
        }
        return values;
    }

    /**
     * Runs during class initialization; a failed lookup surfaces as an IllegalStateException
     * there.
     */
    private static MethodHandle charToString() {
        try {
            return LOOKUP.findStatic(
                    String.class, "valueOf", MethodType.methodType(String.class, char.class));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * castThrowable throws t itself with T inferred as RuntimeException, so checked exceptions
     * from the target escape unwrapped. The cast never runs, and the return type only lets callers
     * write "throw rethrow(t)".
     */
    private static RuntimeException rethrow(Throwable t) {
        throw (RuntimeException) castThrowable(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T castThrowable(Throwable t) throws T {
        throw (T) t;
    }
}
