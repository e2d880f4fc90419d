/*
 * Holds one local variable's entry: the variable, its stack offset, a location string and the
 * owning table; offset -1 and nulls mean unset.
 */
package bit.minisys.minicc.ncgen.internal;

import bit.minisys.minicc.internal.variable.Variable;

/*
 * @brief symbol type for local variable table
 */

public class LocalVarInfo {
    public Variable variable;
    public int offset;
    public String location;

    final LocalVarTable owner;

    public LocalVarInfo(LocalVarTable owner) {
        this.owner = owner;
        this.variable = null;
        this.location = null;
        this.offset = -1;
    }
}
