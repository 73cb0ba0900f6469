package zenroren.nexp.core;

import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpProgram;
import zenroren.nexp.api.ExpScope;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiles a parsed script into a {@link ProgramImpl}: every node becomes a small closure built
 * once, so execution is all closure calls, method handle calls, and primitive arithmetic.
 * <p>
 * Names are resolved against locals, then sandbox constants, then scope bindings; method and
 * function resolution uses the argument types compiled so far.
 * <p>
 * Locals live in one of two per-run frames: a {@code double[]} for {@code num/int/bool} slots and
 * an {@code Object[]} for everything else.
 */
public final class ProgramCompiler {

    /**
     * A local's storage location and static type. A slot belongs either to the double frame or to
     * the object frame; booleans live in the double frame as 0.0/1.0.
     */
    private record SlotVariable(StaticType type, int slot, boolean fromScope) {
    }

    private final ExpSandbox sandbox;
    private final SandboxMembers members;
    private final ExpScope scope;
    /**
     * The local types joined by the first pass, used to type local slots in the second pass.
     * {@code null} marks the first pass.
     */
    private final Map<String, StaticType> localTypesFromFirstPass;
    /**
     * Each assigned name's value types, joined with commonType. The second pass reads this map
     * from the first-pass compiler, so it collects types even for assignments that then move to a
     * new slot.
     */
    private final Map<String, StaticType> assignedTypes = new HashMap<>();

    /**
     * Current slot for each name. A declaration or a type change replaces the entry, so reads
     * compiled later see the new slot while reads compiled earlier keep the old one.
     */
    private final Map<String, SlotVariable> varsByName = new HashMap<>();
    /** Slots bound to scope entries, one per binding, in first-use order. */
    private final Map<ExpScope.Binding, SlotVariable> varsByBinding = new LinkedHashMap<>();
    private final Set<String> usedMembers = new LinkedHashSet<>();
    /**
     * Next free index in each frame. The two counters are independent, so index 0 can exist in
     * both frames. Their final values size every run's frame.
     */
    private int objectSlots, numberSlots;

    /**
     * Set once any return is compiled. Every statement list that encloses that return finishes
     * compiling afterwards, so each one checks the returned flag after each statement.
     */
    private boolean hasReturn;
    /**
     * Type of the last result-producing expression compiled, either a return or a script-ending
     * expression. With several returns, the last one in source order wins.
     */
    private StaticType resultType;

    private ProgramCompiler(ExpSandbox sandbox, ExpScope scope,
                            Map<String, StaticType> localTypesFromFirstPass) {
        this.sandbox = sandbox;
        this.members = new SandboxMembers(sandbox);
        this.scope = scope;
        this.localTypesFromFirstPass = localTypesFromFirstPass;
    }

    public static ExpProgram compile(ExpSandbox sandbox, String src, ExpScope scope) {
        SyntaxNode.StatementList script = TokenParser.parse(src);
        // Compiling runs twice: the first pass has "no types" and records what it discovers the
        // type of assignments to be. Whatever it learns about types is passed onto the second pass.
        return secondPassCompiler(sandbox, script, scope).buildProgram(script);
    }

    /** The static type of a script's result value, or {@code null} if none was determined. */
    static StaticType typeOfScriptResult(ExpSandbox sandbox, String src, ExpScope scope) {
        SyntaxNode.StatementList script = TokenParser.parse(src);
        // Only the second-pass compiler carries the result type, so the full build runs and its
        // program is dropped.
        ProgramCompiler c = secondPassCompiler(sandbox, script, scope);
        c.buildProgram(script);
        return c.resultType;
    }

    private static ProgramCompiler secondPassCompiler(
            ExpSandbox sandbox, SyntaxNode.StatementList script, ExpScope scope) {
        // The first pass gives each slot its value's own type and never rejects a type change. Any
        // other compile error, such as an unknown identifier, already throws here.
        ProgramCompiler first = new ProgramCompiler(sandbox, scope, null);
        first.buildProgram(script);
        return new ProgramCompiler(sandbox, scope, first.assignedTypes);
    }

    private boolean isFirstPass() {
        return localTypesFromFirstPass == null;
    }

    private ProgramImpl buildProgram(SyntaxNode.StatementList script) {
        List<SyntaxNode> statements = script.statements();
        // A single result-valued expression compiles into one tight evaluator; everything else
        // takes the generic statement runner and reads the result from the frame.
        ProgramImpl.NumEvaluator num = null;
        ProgramImpl.BoolEvaluator bool = null;
        ProgramImpl.ObjEvaluator obj = null;
        ProgramImpl.StatementRunner body = null;
        SyntaxNode only = statements.size() == 1 ? statements.get(0) : null;
        boolean singleExpression = only != null
                && !(only instanceof SyntaxNode.IfElse)
                && !(only instanceof SyntaxNode.Return)
                && !(only instanceof SyntaxNode.LocalDeclaration);
        if (singleExpression) {
            CompiledExpr v = compileExpr(only);
            resultType = v.type();
            num = v.num();
            bool = v.bool();
            // Whichever of these evaluators the expression provides is kept. Each run method in
            // ProgramImpl prefers the one matching its return type.
            obj = v.asObj();
        } else {
            body = compileStatementList(script, true);
        }
        // Splits the bound scope entries into caller inputs and supplied values.
        List<ProgramImpl.Input> objInputs = new ArrayList<>();
        List<ProgramImpl.Input> numInputs = new ArrayList<>();
        List<ProgramImpl.SuppliedObj> suppliedObjs = new ArrayList<>();
        List<ProgramImpl.SuppliedNum> suppliedNums = new ArrayList<>();
        // Bindings are iterated in first-use order, which makes the input and supplier arrays
        // deterministic, and with them the order suppliers are called.
        for (Map.Entry<ExpScope.Binding, SlotVariable> e : varsByBinding.entrySet()) {
            ExpScope.Binding b = e.getKey();
            SlotVariable v = e.getValue();
            if (b.isInput()) {
                // Every name sharing the binding is kept, so a named-variables run can find the
                // value under any of them. Object-typed inputs go to the object frame and all
                // others to the number frame.
                String[] names = scope.namesOf(b).toArray(String[]::new);
                (v.type().isObj() ? objInputs : numInputs)
                        .add(new ProgramImpl.Input(b.argIndex(), names, v.slot()));
            } else if (b.isNumber()) {
                suppliedNums.add(new ProgramImpl.SuppliedNum(b.numSource(), v.slot()));
            } else {
                suppliedObjs.add(new ProgramImpl.SuppliedObj(b.objSource(), v.slot()));
            }
        }
        // scope.inputCount() counts every input the scope declares, not only those the script
        // reads, and it is the argument count callers must pass.
        return new ProgramImpl(objInputs.toArray(ProgramImpl.Input[]::new),
                numInputs.toArray(ProgramImpl.Input[]::new),
                suppliedObjs.toArray(ProgramImpl.SuppliedObj[]::new),
                suppliedNums.toArray(ProgramImpl.SuppliedNum[]::new),
                scope.inputCount(), objectSlots, numberSlots, Set.copyOf(usedMembers),
                num, bool, obj, body);
    }

    // --- statements ---------------------------------------------------------------------------

    /** Compiles a block; when it ends the script, its last statement produces the result. */
    private ProgramImpl.StatementRunner compileStatementList(SyntaxNode.StatementList b, boolean endsScript) {
        List<SyntaxNode> list = b.statements();
        ProgramImpl.StatementRunner[] out = new ProgramImpl.StatementRunner[list.size()];
        for (int k = 0; k < out.length; k++) {
            // Only the block's last statement inherits result position.
            out[k] = compileStatement(list.get(k), endsScript && k == out.length - 1);
        }
        if (out.length == 0) {
            // An empty block that ends the script yields null.
            if (endsScript) return f -> f.result = null;
            return f -> {};
        }
        // A lone statement is returned unwrapped, saving one call per run.
        if (out.length == 1) return out[0];
        if (hasReturn) {
            return f -> {
                for (ProgramImpl.StatementRunner s : out) {
                    s.run(f);
                    // This stops at a return anywhere below, including one inside a nested block
                    // or if, because the flag stays set in the frame.
                    if (f.returned) return;
                }
            };
        }
        return f -> {
            for (ProgramImpl.StatementRunner s : out) s.run(f);
        };
    }

    private ProgramImpl.StatementRunner compileStatement(SyntaxNode n, boolean endsScript) {
        if (n instanceof SyntaxNode.StatementList b) {
            return compileStatementList(b, endsScript);
        } else if (n instanceof SyntaxNode.IfElse i) {
            return compileIfElse(i, endsScript);
        } else if (n instanceof SyntaxNode.Return r) {
            hasReturn = true;
            // A bare return yields null.
            if (r.value() == null) return f -> {
                f.result = null;
                f.returned = true;
            };
            CompiledExpr returned = compileExpr(r.value());
            resultType = returned.type();
            ProgramImpl.ObjEvaluator value = returned.asObj();
            return f -> {
                f.result = value.eval(f);
                f.returned = true;
            };
        }
        CompiledExpr v = compileExpr(n);
        if (endsScript) {
            resultType = v.type();
            ProgramImpl.ObjEvaluator o = v.asObj();
            return f -> f.result = o.eval(f);
        }
        // A non-final expression runs only for its side effects.
        return v.discardingResult();
    }

    private ProgramImpl.StatementRunner compileIfElse(SyntaxNode.IfElse i, boolean endsScript) {
        ProgramImpl.BoolEvaluator cond = compileExpr(i.cond()).asBool(i.pos());
        ProgramImpl.StatementRunner then = compileStatementList(i.then(), endsScript);
        // Outside result position an else-less if just runs its branch conditionally.
        if (i.otherwise() == null && !endsScript) {
            return f -> {
                if (cond.eval(f)) then.run(f);
            };
        }
        // In result position a missing else clause yields null.
        ProgramImpl.StatementRunner otherwise = i.otherwise() != null
                ? compileStatement(i.otherwise(), endsScript)
                : f -> f.result = null;
        return f -> {
            if (cond.eval(f)) then.run(f);
            else otherwise.run(f);
        };
    }

    // --- expressions --------------------------------------------------------------------------

    private CompiledExpr compileExpr(SyntaxNode n) {
        return switch (n) {
            case SyntaxNode.NumLiteral x -> {
                double v = x.value();
                // The literal's isInt flag decides whether the value is typed as an integer
                // number.
                yield CompiledExpr.ofNum(x.isInt(), f -> v);
            }
            case SyntaxNode.StrLiteral x -> {
                String s = x.value();
                yield CompiledExpr.ofObj(StaticType.STRING, f -> s);
            }
            case SyntaxNode.BoolLiteral x -> {
                boolean b = x.value();
                yield CompiledExpr.ofBool(f -> b);
            }
            case SyntaxNode.NullLiteral x -> CompiledExpr.ofObj(StaticType.NULL, f -> null);
            case SyntaxNode.VariableRef x -> readVariableOrConstant(x);
            case SyntaxNode.PropertyAccess x -> getProperty(x);
            case SyntaxNode.Call x -> x.receiver() == null ? callFunction(x) : callMethod(x);
            case SyntaxNode.UnaryOp x -> Operators.unary(x.op(), compileExpr(x.operand()), x.pos());
            case SyntaxNode.BinaryOp x -> Operators.binary(x.op(), compileExpr(x.left()), compileExpr(x.right()), x.pos());
            case SyntaxNode.Conditional x -> Operators.ternary(compileExpr(x.cond()).asBool(x.pos()),
                    compileExpr(x.then()), compileExpr(x.otherwise()), x.pos());
            case SyntaxNode.Elvis x -> Operators.elvis(compileExpr(x.value()), compileExpr(x.fallback()));
            case SyntaxNode.NumberCast x -> Operators.cast(x.toInt(), compileExpr(x.operand()), x.pos());
            case SyntaxNode.Assignment x -> compileAssignment(x);
            case SyntaxNode.IncrementOrDecrement x -> compileIncrementOrDecrement(x);
            case SyntaxNode.LocalDeclaration x ->
                    assignVariable(x.name(), compileExpr(x.value()), x.pos(), true);
            case SyntaxNode.IfElse x ->
                    throw new ExpException("'if' can't be used as a value", x.pos());
            case SyntaxNode.StatementList x ->
                    throw new ExpException("a block can't be used as a value", x.pos());
            case SyntaxNode.Return x ->
                    throw new ExpException("'return' can't be used as a value", x.pos());
        };
    }

    private CompiledExpr readVariableOrConstant(SyntaxNode.VariableRef n) {
        SlotVariable v = varsByName.get(n.name());
        if (v != null) return readSlot(v);
        // Constants are typed as non-integer numbers. Locals, and scope names already bound,
        // shadow them.
        Double constant = sandbox.constants().get(n.name());
        if (constant != null) {
            double c = constant;
            return CompiledExpr.ofNum(false, f -> c);
        }
        // Only a name that is neither a local nor a constant reaches the scope, and it throws
        // there if unbound.
        return readSlot(bindFromScope(n.name(), n.pos()));
    }

    /**
     * Binds a scope name to a slot on first use; names sharing one scope binding share its slot.
     */
    private SlotVariable bindFromScope(String name, int pos) {
        ExpScope.Binding b = scope.binding(name);
        if (b == null) throw new ExpException("unknown identifier '" + name + "'", pos);
        SlotVariable v = varsByBinding.get(b);
        // Aliases of one binding share its slot, so the value is loaded once per run.
        if (v == null) {
            v = allocateSlot(StaticType.of(b.type()), true);
            varsByBinding.put(b, v);
        }
        varsByName.put(name, v);
        return v;
    }

    private SlotVariable allocateSlot(StaticType type, boolean fromScope) {
        final int slot;
        // Booleans share the number frame as 0.0/1.0, and every other non-numeric type takes an
        // object slot. The returned index counts within its own frame only.
        boolean inNumbers = type.isNum() || type.kind() == StaticType.Kind.BOOL;
        if (inNumbers) slot = numberSlots++;
        else slot = objectSlots++;
        return new SlotVariable(type, slot, fromScope);
    }

    /**
     * A read of a local variable: numbers and booleans (as 0/1) from the double frame, everything
     * else from the object frame.
     */
    private static CompiledExpr readSlot(SlotVariable v) {
        int s = v.slot();
        return switch (v.type().kind()) {
            case NUM -> CompiledExpr.ofNum(v.type().isInt(), f -> f.numbers[s]);
            // Any nonzero stored value reads as true.
            case BOOL -> CompiledExpr.ofBool(f -> f.numbers[s] != 0.0);
            default -> CompiledExpr.ofObj(v.type(), f -> f.objects[s]);
        };
    }

    /**
     * Stores {@code value} into the slot's frame; the expression yields the stored value.
     */
    private static CompiledExpr storeToSlot(SlotVariable v, CompiledExpr value, int pos) {
        int s = v.slot();
        return switch (v.type().kind()) {
            case NUM -> {
                // The value is converted to the slot's representation at compile time, and a
                // failed conversion is reported at the assignment's position.
                ProgramImpl.NumEvaluator d = value.asNum(pos);
                yield CompiledExpr.ofNum(v.type().isInt(), f -> f.numbers[s] = d.eval(f));
            }
            case BOOL -> {
                ProgramImpl.BoolEvaluator b = value.asBool(pos);
                yield CompiledExpr.ofBool(f ->
                        (f.numbers[s] = b.eval(f) ? 1.0 : 0.0) != 0.0);
            }
            default -> {
                ProgramImpl.ObjEvaluator o = value.asObj();
                yield CompiledExpr.ofObj(v.type(), f -> f.objects[s] = o.eval(f));
            }
        };
    }

    private CompiledExpr assignVariable(String name, CompiledExpr value, int pos, boolean declare) {
        // An expression without a value can't be stored.
        if (value.kind() == StaticType.Kind.VOID) throw CompiledExpr.noValue(pos);
        if (sandbox.constants().containsKey(name)) {
            throw new ExpException("'" + name + "' is a constant", pos);
        }
        // The join is recorded before the slot check, so the first pass learns every assigned type
        // even where it then opens a new slot.
        assignedTypes.merge(name, value.type(), StaticType::commonType);
        // A declaration always takes a fresh slot, so it shadows any earlier local or scope name
        // of the same name for the rest of the script.
        SlotVariable v = declare ? null : varsByName.get(name);
        // Assigning to a scope name not yet read binds it first, so its slot is the binding's.
        boolean unboundScopeName = v == null && !declare && scope.binding(name) != null;
        if (unboundScopeName) v = bindFromScope(name, pos);
        if (v != null && !v.type().canHold(value.type())) {
            // A scope slot's type is fixed by its binding. A value it can't hold moves the name to
            // a local slot, and later reads of the name see the local while the input is still
            // filled.
            if (v.fromScope() || isFirstPass()) {
                // The value gets a fresh local slot of its own type.
                v = null;
            } else {
                // In the second pass a local's slot already has the type joined by the first pass.
                throw new ExpException("can't store " + value.type().describe() + " in '" + name + "'", pos);
            }
        }
        if (v == null) {
            // The second pass types a new slot with the join of all assignments to the name, so
            // every later store to it fits. A name absent from that map falls back to the value's
            // own type.
            StaticType type = isFirstPass() ? value.type() : localTypesFromFirstPass.getOrDefault(name, value.type());
            // A null-typed value gets an ANY slot so later non-null values fit.
            v = allocateSlot(type.isNull() ? StaticType.ANY : type, false);
            varsByName.put(name, v);
        }
        return storeToSlot(v, value, pos);
    }

    private CompiledExpr compileAssignment(SyntaxNode.Assignment a) {
        // Compound assignment reuses the binary operator, so 'x += 2' compiles as 'x = x + 2'. The
        // target is therefore compiled and evaluated twice, once as a read.
        SyntaxNode valueNode = a.op().equals("=")
                ? a.value()
                : new SyntaxNode.BinaryOp(a.pos(), a.op(), a.target(), a.value());
        if (a.target() instanceof SyntaxNode.VariableRef n) {
            return assignVariable(n.name(), compileExpr(valueNode), a.pos(), false);
        }
        // For a property target the receiver is compiled once in the read and again in
        // setProperty, so a compound assignment evaluates it twice per run.
        return setProperty((SyntaxNode.PropertyAccess) a.target(), compileExpr(valueNode));
    }

    private CompiledExpr compileIncrementOrDecrement(SyntaxNode.IncrementOrDecrement x) {
        // The update desugars to 'target = target ± 1' with an integer-typed literal 1.
        SyntaxNode one = new SyntaxNode.NumLiteral(x.pos(), 1.0, true);
        SyntaxNode next = new SyntaxNode.BinaryOp(x.pos(), x.increment() ? "+" : "-", x.target(), one);
        // Postfix reads the target once more before the update, to yield the old value exactly.
        CompiledExpr previous = x.prefix() ? null : compileExpr(x.target());
        CompiledExpr updated = compileAssignment(
                new SyntaxNode.Assignment(x.pos(), x.target(), "=", next));
        // Prefix forms, and any update whose result isn't numeric, yield the stored value.
        if (x.prefix() || !updated.type().isNum()) return updated;
        // Postfix yields the previous value: with x = 5, x++ stores 6 and yields 5.
        ProgramImpl.NumEvaluator u = updated.num();
        ProgramImpl.NumEvaluator old = previous.asNum(x.pos());
        return CompiledExpr.ofNum(updated.isInt(), f -> {
            double value = old.eval(f);
            u.eval(f);
            return value;
        });
    }

    // --- member access and calls --------------------------------------------------------------

    private CompiledExpr getProperty(SyntaxNode.PropertyAccess m) {
        CompiledExpr recv = compileExpr(m.receiver());
        // Member lookup uses the receiver's static type as compiled.
        Class<?> owner = members.classToLookUpOn(recv.type(), m.name(), m.pos());
        Method getter = members.getter(owner, m.name(), m.pos());
        // Only member names are recorded, not their owners. Function calls add nothing to this
        // set.
        usedMembers.add(m.name());
        return MethodHandleCalls.call(getter, owner, recv, List.of(), m.nullSafe(), m.pos());
    }

    private CompiledExpr callFunction(SyntaxNode.Call c) {
        // Local and scope names can't be called, even where a function of the same name exists.
        boolean isVariable = varsByName.containsKey(c.name()) || scope.binding(c.name()) != null;
        if (isVariable) {
            // Calling a variable as if it were a function: there is no calling protocol on values.
            throw new ExpException("'" + c.name() + "' is not a function", c.pos());
        }
        List<CompiledExpr> args = new ArrayList<>();
        // Arguments are compiled before lookup because the function is chosen by their static
        // types.
        for (SyntaxNode a : c.args()) args.add(compileExpr(a));
        Method function = members.function(c.name(), args, c.pos());
        return MethodHandleCalls.call(function, function.getDeclaringClass(), null, args, false, c.pos());
    }

    private CompiledExpr callMethod(SyntaxNode.Call c) {
        CompiledExpr recv = compileExpr(c.receiver());
        List<CompiledExpr> args = new ArrayList<>();
        for (SyntaxNode a : c.args()) args.add(compileExpr(a));
        Class<?> owner = members.classToLookUpOn(recv.type(), c.name(), c.pos());
        Method method = members.method(owner, c.name(), args, c.pos());
        usedMembers.add(c.name());
        return MethodHandleCalls.call(method, owner, recv, args, c.nullSafe(), c.pos());
    }

    private CompiledExpr setProperty(SyntaxNode.PropertyAccess m, CompiledExpr value) {
        if (m.nullSafe()) throw new ExpException("can't assign through '?.'", m.pos());
        if (value.kind() == StaticType.Kind.VOID) throw CompiledExpr.noValue(m.pos());
        CompiledExpr recv = compileExpr(m.receiver());
        Class<?> owner = members.classToLookUpOn(recv.type(), m.name(), m.pos());
        Method setter = members.setter(owner, m.name(), value, m.pos());
        // The assignment's value must be the value stored. The value is computed once into a
        // scratch slot, the setter runs on a precompiled read of that slot, and the value read
        // back from the slot is the result.
        SlotVariable parked = allocateSlot(value.type().isNull() ? StaticType.ANY : value.type(), false);
        // The value runs before anything in the setter call, so in 'a().b = c()' c() runs before
        // a(). Each assignment site takes its own scratch slot, which adds to the frame size.
        ProgramImpl.StatementRunner park = storeToSlot(parked, value, m.pos()).discardingResult();
        ProgramImpl.StatementRunner callSetter = MethodHandleCalls.call(setter, owner,
                recv, List.of(readSlot(parked)), false, m.pos()).discardingResult();
        return runningFirst(f -> {
            park.run(f);
            callSetter.run(f);
        }, readSlot(parked));
    }

    /** Prepends {@code before} onto {@code v}, preserving {@code v}'s representation. */
    private static CompiledExpr runningFirst(ProgramImpl.StatementRunner before, CompiledExpr v) {
        // Keeping the kind lets a numeric or boolean result stay unboxed.
        return switch (v.kind()) {
            case NUM -> {
                ProgramImpl.NumEvaluator r = v.num();
                yield CompiledExpr.ofNum(v.isInt(), f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
            case BOOL -> {
                ProgramImpl.BoolEvaluator r = v.bool();
                yield CompiledExpr.ofBool(f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
            default -> {
                ProgramImpl.ObjEvaluator r = v.obj();
                yield CompiledExpr.ofObj(v.type(), f -> {
                    before.run(f);
                    return r.eval(f);
                });
            }
        };
    }

}
