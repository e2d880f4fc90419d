/*
 * Lets a code generator build one target program step by step: it places labels, emits
 * instructions on named registers, adds data and returns the finished text from assemble. In the
 * Doubler example, a function places its label, calls saveRegisters, emits its body, calls
 * restoreRegisters with the same frame size and emitReturn, and only then calls assemble.
 * Arithmetic writes its result into dst.
 */
package bit.minisys.minicc.ncgen.internal;

/**
 * What the code generator calls to emit a program for one target. RiscvEmitter implements it.
 */
public interface AsmEmitter {
    String prologue();

    String getRuntimeRoutine(String name);

    String getStringLabel(String str);

    String addIntLiteral(int size, int value);

    String addArray(int size, int count);

    String addLabelRef(String ref);

    String newLabel();

    int getTypeSize(String typeName, Boolean isPointer);

    void saveRegisters(int frameSize);

    void restoreRegisters(int frameSize);

    AsmEmitter emitRaw(String code);

    void placeLabel(String label);

    String assemble();

    String getResultRegister();

    String getArgRegister(int n);

    /**
     * Each register taken here stays in use until it is passed to freeTempReg; Doubler frees its
     * temp only after the last call that reads it.
     */
    String allocTempReg();

    void freeTempReg(String reg);

    void emitReturn();

    void emitMove(String dst, String src);

    void emitLoadImm(String dst, int imm);

    void emitLoadWord(String dst, String src);

    void emitLoadWordIndexed(String dst, String src);

    void emitStoreWord(String src, String dst);

    void emitStoreWordIndexed(String src, String dst);

    void emitLoadAddress(String dst, String label);

    void emitLoadWordOffset(String dst, String src, String offset);

    void emitStoreWordOffset(String src, String dst, String offset);

    /**
     * For example, emitAdd(n, n) with n holding 21 leaves 42 in n.
     */
    void emitAdd(String dst, String src);

    void emitSub(String dst, String src);

    void emitMul(String dst, String src);

    void emitDiv(String dst, String src);

    void emitSlt(String dst, String src);

    void emitLogicalNot(String reg);

    void emitOr(String dst, String src);

    void emitAnd(String dst, String src);

    void emitXor(String dst, String src);

    void spillArgRegs();

    void restoreArgRegs();

    void emitCall(String label);

    void emitJump(String label);

    void emitBranchIfZero(String reg, String label);
}
