/*
 * Checks that LocalVarTable returns the variable and offset last declared under a name, returns
 * null for an undeclared name, and keeps a frame size that starts at 0 until it is set.
 */
package bit.minisys.minicc.ncgen.internal;

import bit.minisys.minicc.internal.variable.Variable;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocalVarTableTest {
    @Test
    void declaredVariablesAreLookedUpWithTheirOffsets() {
        LocalVarTable table = new LocalVarTable();
        Variable x = new Variable();
        Variable shadow = new Variable();
        table.declare("x", x, 4);
        assertSame(x, table.lookup("x").variable);
        assertEquals(4, table.lookup("x").offset);
        // Declaring x again replaces the first entry, so lookup returns the shadowing variable at
        // offset 8.
        table.declare("x", shadow, 8);
        assertSame(shadow, table.lookup("x").variable);
        assertEquals(8, table.lookup("x").offset);
        assertNull(table.lookup("y"));

        assertEquals(0, table.getFrameSize());
        table.setFrameSize(24);
        assertEquals(24, table.getFrameSize());
    }
}
