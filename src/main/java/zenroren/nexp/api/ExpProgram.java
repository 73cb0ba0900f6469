package zenroren.nexp.api;

import java.util.Map;
import java.util.Set;

/**
 * A compiled script, reusable and run any number of times. The positional forms take one value
 * for each input of the scope, in declaration order; the named forms look inputs up by any of
 * their names.
 */
public interface ExpProgram {

    double evalDouble(Object... inputs);

    boolean evalBool(Object... inputs);

    Object eval(Object... inputs);

    double evalDouble(Map<String, Object> vars);

    boolean evalBool(Map<String, Object> vars);

    Object eval(Map<String, Object> vars);

    /** The names of the members the script reads or calls. */
    Set<String> usedMembers();
}
