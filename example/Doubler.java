import bit.minisys.minicc.ncgen.internal.AsmEmitter;
import bit.minisys.minicc.ncgen.internal.RiscvEmitter;

/**
 * Drives the emitter as a code generator would for a main that reads an integer and prints it
 * doubled, then prints the assembled program for RARS.
 */
public class Doubler {
    public static void main(String[] args) {
        AsmEmitter asm = new RiscvEmitter();
        asm.placeLabel("__main");
        asm.saveRegisters(0);

        asm.emitCall("__MARS_GETI");
        String n = asm.allocTempReg();
        asm.emitMove(n, asm.getResultRegister());
        asm.emitAdd(n, n);

        asm.emitLoadAddress(asm.getArgRegister(0), asm.getStringLabel("twice that is "));
        asm.emitCall("__MARS_PUTS");
        asm.emitMove(asm.getArgRegister(0), n);
        asm.emitCall("__MARS_PUTI");
        asm.freeTempReg(n);

        asm.restoreRegisters(0);
        asm.emitReturn();
        System.out.print(asm.assemble());
    }
}
