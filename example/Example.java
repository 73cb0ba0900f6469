/*
 * Compiles one script against a scope with a positional Order input, a supplied tax number and an
 * alias. It then runs the same compiled program twice, first by position and then by name. It also
 * asks the engine for completions at a caret and prints the message and offset of a refused
 * compile.
 */
package example;

import zenroren.nexp.api.ExpCompletion;
import zenroren.nexp.api.ExpEngine;
import zenroren.nexp.api.ExpException;
import zenroren.nexp.api.ExpProgram;
import zenroren.nexp.api.ExpScope;

import java.util.Map;

/** Compiles one script over a host object of its own and runs it; see the README. */
public class Example {

    /** The host's own object, in the package the engine opens to scripts. */
    public static class Order {
        private final String item;
        private final int count;
        private final double price;

        public Order(String item, int count, double price) {
            this.item = item;
            this.count = count;
            this.price = price;
        }

        public String getItem() { return item; }

        public int count() { return count; }

        /**
         * With count 3, price 20 and discount 0.1 this is 3 * 20 * 0.9 = 54. The script then
         * multiplies by 1 + tax, which is 1.2, giving 64.8 before round.
         */
        public double total(double discount) { return count * price * (1 - discount); }
    }

    public static void main(String[] args) {
        ExpEngine engine = new ExpEngine("example").importStatic(Math.class);
        ExpScope scope = new ExpScope()
                .input("order", Order.class)
                .number("tax", () -> 0.2)
                .alias("o", "order");
        ExpProgram program = engine.compile("""
                var net = o.total(0.1);
                order.item + ": " + round(net * (1 + tax))
                """, scope);
        Order order = new Order("lamp", 3, 20);
        System.out.println("by position: " + program.eval(order));
        // The alias shares the order binding, so the named run can pass the Order under "o" alone.
        System.out.println("by name:     " + program.eval(Map.of("o", order)));
        for (ExpCompletion c : engine.complete("order.to", 8, scope)) {
            System.out.println("completion:  " + c.label() + " -> " + c.type());
        }
        try {
            // Order has neither a weight member nor a getter for it, so compile throws, and pos()
            // gives the offset the message points at.
            engine.compile("order.weight * 2", scope);
        } catch (ExpException e) {
            System.out.println("error at " + e.pos() + ": " + e.getMessage());
        }
    }
}
