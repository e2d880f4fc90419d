package bit.minisys.minicc.internal.variable;

/**
 * A variable of the program being compiled, as the local variable table holds it.
 */
public class Variable {
}
