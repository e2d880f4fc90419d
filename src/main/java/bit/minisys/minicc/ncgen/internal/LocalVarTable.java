/*
 * Maps local variable names to LocalVarInfo entries owned by this table, plus a frame size that
 * callers set separately; declare replaces any earlier entry with the same name.
 */
package bit.minisys.minicc.ncgen.internal;

import bit.minisys.minicc.internal.variable.Variable;

import java.util.HashMap;

public class LocalVarTable {
    /**
     * Map from a variable name to its LocalVarInfo.
     */
    private HashMap<String, LocalVarInfo> vars;

    private int frameSize;

    public LocalVarTable() {
        vars = new HashMap<>();
    }

    public void declare(String name, Variable variable, int offset) {
        LocalVarInfo lvi = new LocalVarInfo(this);
        lvi.variable = variable;
        lvi.offset = offset;
        vars.put(name, lvi);
    }

    /**
     * Returns null for a name that was never declared.
     */
    public LocalVarInfo lookup(String name) {
        return vars.get(name);
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }


}
