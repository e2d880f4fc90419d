/*
 * Builds a RISC-V assembly program as text: the constructor starts the code buffer with a startup
 * stub that calls __main and exits, and registers three runtime routines. Code generators then
 * append instructions through the emit, label and register-save methods, while literal, array and
 * label-reference requests return fresh labels recorded in maps. assemble joins a data section
 * built from those maps, the code buffer and every runtime routine. Temporaries t0–t6 are tracked
 * in regInUse, so each allocTempReg needs a matching freeTempReg.
 */
package bit.minisys.minicc.ncgen.internal;

import bit.minisys.minicc.internal.util.MiniCCUtil;
import bit.minisys.minicc.internal.util.Pair;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public class RiscvEmitter implements AsmEmitter {
    /**
     * Number of temporaries allocTempReg can hand out, named t0 through t6.
     */
    private final int regCount = 7;
    private final int tempRegCount;

    private Boolean[] regInUse;

    private StringBuilder code = new StringBuilder();
    private HashMap<String, String> runtimeRoutines;
    private HashMap<String, String> stringLabels;
    /**
     * Label to (size, value); buildData writes only the value.
     */
    private HashMap<String, Pair<Integer, Integer>> intLiterals;
    /**
     * Label to (element size, count); buildData writes only the count.
     */
    private HashMap<String, Pair<Integer, Integer>> arrays;
    private HashMap<String, String> labelRefs;

    /**
     * Shared by every newLabel call, so data and code labels alike are distinct within one
     * emitter.
     */
    private int labelCounter;

    public RiscvEmitter() {
        tempRegCount = regCount;
        regInUse = new Boolean[tempRegCount];
        Arrays.fill(regInUse, false);

        // The startup stub is the first text in the code buffer, ahead of any generated function.
        code.append(this.prologue());

        labelCounter = 0;

        runtimeRoutines = new HashMap<>();
        stringLabels = new HashMap<>();
        labelRefs = new HashMap<>();
        intLiterals = new HashMap<>();
        arrays = new HashMap<>();

        // MARS_GETI
        String MARS_GETI = "";
        MARS_GETI += "\n";
        MARS_GETI += "__MARS_GETI:\n";
        MARS_GETI += "\tli a7, 5\n";
        MARS_GETI += "\tecall\n";
        // Copies a0 into t0, the register getResultRegister names, so callers read this routine's
        // result like any other result.
        MARS_GETI += "\taddi t0, a0, 0\n";
        MARS_GETI += "\tjalr zero, ra, 0\n";
        MARS_GETI += "\n";
        runtimeRoutines.put("MARS_GETI", MARS_GETI);

        // MARS_PUTS
        String MARS_PUTS = "";
        MARS_PUTS += "\n";
        MARS_PUTS += "__MARS_PUTS:\n";
        MARS_PUTS += "\tli a7, 4\n";
        MARS_PUTS += "\tecall\n";
        MARS_PUTS += "\tjalr zero, ra, 0\n";
        MARS_PUTS += "\n";
        runtimeRoutines.put("MARS_PUTS", MARS_PUTS);

        // MARS_PUTI
        String MARS_PUTI = "";
        MARS_PUTI += "\n";
        MARS_PUTI += "__MARS_PUTI:\n";
        MARS_PUTI += "\tli a7, 1\n";
        MARS_PUTI += "\tecall\n";
        MARS_PUTI += "\tjalr zero, ra, 0\n";
        MARS_PUTI += "\n";
        runtimeRoutines.put("MARS_PUTI", MARS_PUTI);
    }

    @Override
    public String prologue() {
        String prologue = "";
        prologue += "__init:\n";
        prologue += "\t# setup the stack\n";
        prologue += "\taddi sp, sp, 0x0000\n";
        prologue += "\n";
        prologue += "\t# redirect to main function\n";
        // Calls __main with the return address in ra, so a return from main lands on the exit call
        // below.
        prologue += "\tjal ra, __main\n";
        prologue += "\n";
        prologue += "\t# make system call to terminate the program\n";
        prologue += "\tli a7, 10\n";
        prologue += "\tecall\n";
        prologue += "\n";
        return prologue;
    }

    @Override
    public String getRuntimeRoutine(String name) {
        return runtimeRoutines.get(name);
    }

    @Override
    public String getStringLabel(String str) {
        // Equal strings share one label, so each distinct literal appears once in the data
        // section.
        if (stringLabels.containsKey(str)) {
            return stringLabels.get(str);
        }
        String label = newLabel();
        stringLabels.put(str, label);
        return label;
    }

    @Override
    public String addIntLiteral(int size, int value) {
        // Unlike string labels, each call makes a new label even for a value already added.
        String label = newLabel();
        intLiterals.put(label, new Pair<>(size, value));
        return label;
    }

    @Override
    public String addArray(int size, int count) {
        String label = newLabel();
        arrays.put(label, new Pair<>(size, count));
        return label;
    }

    @Override
    public String addLabelRef(String ref) {
        String label = newLabel();
        labelRefs.put(label, ref);
        return label;
    }

    @Override
    public String newLabel() {
        // Labels run _L0, _L1, _L2 and so on.
        String newLabel = "_L" + labelCounter;
        labelCounter += 1;
        return newLabel;
    }

    @Override
    @SneakyThrows
    public int getTypeSize(String typeName, Boolean isPointer) {
        // Pointers and int or unsigned int are 4 bytes; any other type name throws, and
        // @SneakyThrows lets the checked Exception escape without a throws clause.
        if (isPointer) {
            return 4;
        }
        if (Objects.equals(typeName, "int") || Objects.equals(typeName, "unsigned int")) {
            return 4;
        }
        throw new Exception("Invalid typename: " + typeName);
    }

    @Override
    public void saveRegisters(int frameSize) {
        int registersSize = 12;
        int gpSize = 4;
        int raSize = 4;

        // The frame plus 12 s-registers, gp and ra needs frameSize + 56 bytes; for frameSize 16
        // this lowers sp by 72, stores s0–s11 at 16..60(sp), gp at 64 and ra at 68.
        int totalSize = frameSize + registersSize * 4 + gpSize + raSize;
        code.append("addi sp, sp, -").append(totalSize).append("\n\t");

        int offset = frameSize;
        for (int i = 0; i < registersSize; i++) {
            code.append("sw s").append(i).append(", ").append(offset + i * 4).append("(sp)").append("\n\t");
        }
        code.append("sw gp, ").append(offset + 48).append("(sp)\n\t");
        code.append("sw ra, ").append(offset + 52).append("(sp)\n\t");
        code.append("\n\t");
    }

    /**
     * Must get the same frameSize as the matching saveRegisters, so the loads read the slots it
     * wrote and sp ends where it was before the save.
     */
    @Override
    public void restoreRegisters(int frameSize) {
        int registersSize = 12;
        int gpSize = 4;
        int raSize = 4;

        int totalSize = frameSize + registersSize * 4 + gpSize + raSize;

        int offset = frameSize;
        for (int i = 0; i < registersSize; i++) {
            code.append("lw s").append(i).append(", ").append(offset + i * 4).append("(sp)").append("\n\t");
        }
        code.append("lw gp, ").append(offset + 48).append("(sp)\n\t");
        code.append("lw ra, ").append(offset + 52).append("(sp)\n\t");
        // sp is raised only after all loads, because their offsets are relative to the lowered sp.
        code.append("addi sp, sp, ").append(totalSize).append("\n\t");
    }

    @Override
    public AsmEmitter emitRaw(String code) {
        // Returns this so several raw lines can be chained.
        this.code.append(code + "\n\t");
        return this;
    }

    @Override
    public void placeLabel(String label) {
        // The label sits on its own line at column zero, and the next instruction starts indented.
        code.append("\n").append(label).append(": ").append("\n\t");
    }

    private String buildData() {
        StringBuilder s = new StringBuilder();

        // 字符串字面量
        s.append("# string literals\n");
        // HashMap order is unspecified, so entries may appear in any order; code reaches them only
        // through their labels.
        for (String key : stringLabels.keySet()) {
            s.append(stringLabels.get(key)).append(": .ascii  ").append(MiniCCUtil.escape(key)).append("\n");
            // .ascii adds no terminator, so a zero word follows each string and ends it with zero
            // bytes.
            s.append(".word 0\n");
        }
        s.append("\n");

        // 标签引用
        s.append("# label refs\n");
        for (String key : labelRefs.keySet()) {
            String target = labelRefs.get(key);
            // Each entry is a word holding the address of the target label.
            s.append(key).append(": .word  ").append(target).append("\n");
        }
        s.append("\n");

        // 整数字面量
        s.append("# integer literals\n");
        for (String key : intLiterals.keySet()) {
            int value = intLiterals.get(key).getSecond();
            s.append(key).append(": .word  ").append(value).append("\n");
        }
        s.append("\n");

        // 数组
        s.append("# arrays\n");
        for (String key : arrays.keySet()) {
            int count = arrays.get(key).getSecond();
            // Reserves count words, each set to zero.
            s.append(key).append(": .word 0 : ").append(count).append("\n");
        }

        return s.toString();
    }

    @Override
    public String assemble() {
        StringBuilder target = new StringBuilder();

        target.append("# code generated by MiniCC\n");
        target.append("# architecture: RISC-V\n\n");
        target.append(".data\n\n");
        target.append(buildData()).append('\n');
        target.append(".text\n\n");
        // The buffer already begins with the startup stub from the constructor.
        target.append(code.toString()).append('\n');
        // Every runtime routine is appended whether or not the code calls it.
        for (String key : runtimeRoutines.keySet()) {
            String routine = runtimeRoutines.get(key);
            target.append(routine);
        }
        target.append("# EOF\n");

        return target.toString();
    }

    @Override
    public String getResultRegister() {
        return "t0";
    }

    @Override
    @SneakyThrows
    public String getArgRegister(int n) {
        // Accepts 0 through 6, giving a0–a6; other values throw through @SneakyThrows.
        if (n < 0 || n >= 7) {
            throw new Exception("invalid argument register");
        }
        return "a" + n;
    }

    @Override
    public String allocTempReg() {
        // Takes the lowest free index and returns null once all seven are in use.
        for (int i = 0; i < tempRegCount; i++) {
            if (!regInUse[i]) {
                regInUse[i] = true;
                return "t" + i;
            }
        }
        return null;
    }

    @Override
    public void freeTempReg(String reg) {
        // Ignores null, which allocTempReg returns when no register is free.
        if (reg == null) {
            return;
        }
        assert (reg.startsWith("t"));
        // The index is the digits after 't', so "t3" clears slot 3; the asserts run only with
        // assertions enabled and catch a non-temp name or a register already free.
        int regIndex = Integer.parseInt(reg.substring(1));
        assert (regInUse[regIndex]);
        regInUse[regIndex] = false;
    }

    @Override
    public void emitReturn() {
        code.append("jalr zero, ra, 0\n\t");
    }

    @Override
    public void emitMove(String dst, String src) {
        code.append("addi ").append(dst).append(", ").append(src).append(", 0\n\t");
    }

    @Override
    public void emitLoadImm(String dst, int imm) {
        // ori from zero loads imm in one instruction, so imm must fit ori's 12-bit signed
        // immediate, -2048 to 2047.
        code.append("ori ").append(dst).append(", zero, ").append(imm).append("\n\t");
    }

    @Override
    public void emitLoadWord(String dst, String src) {
        code.append("lw ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitLoadWordIndexed(String dst, String src) {
        // The address is sp + src, so src must hold a byte offset from the stack pointer; one
        // temporary is held during the load and freed afterwards.
        String temp = this.allocTempReg();
        emitMove(temp, "sp");
        emitAdd(temp, src);
        code.append("lw ").append(dst).append(", ").append(0).append("(").append(temp).append(")").append("\n\t");
        freeTempReg(temp);
    }

    @Override
    public void emitStoreWord(String src, String dst) {
        code.append("sw ").append(src).append(", ").append(dst).append("\n\t");
    }

    @Override
    public void emitStoreWordIndexed(String src, String dst) {
        String temp = this.allocTempReg();
        emitMove(temp, "sp");
        emitAdd(temp, dst);
        code.append("sw ").append(src).append(", ").append(0).append("(").append(temp).append(")").append("\n\t");
        freeTempReg(temp);
    }

    @Override
    public void emitLoadAddress(String dst, String label) {
        code.append("la ").append(dst).append(", ").append(label).append("\n\t");
    }

    @Override
    public void emitLoadWordOffset(String dst, String src, String offset) {
        // The address is the base register plus the offset register, built in a temporary that is
        // freed after the load.
        String temp = this.allocTempReg();
        emitMove(temp, src);
        emitAdd(temp, offset);
        code.append("lw ").append(dst).append(", ").append(0).append("(").append(temp).append(")").append("\n\t");
        freeTempReg(temp);
    }

    @Override
    public void emitStoreWordOffset(String src, String dst, String offset) {
        String temp = this.allocTempReg();
        emitMove(temp, dst);
        emitAdd(temp, offset);
        code.append("sw ").append(src).append(", ").append(0).append("(").append(temp).append(")").append("\n\t");
        freeTempReg(temp);
    }

    @Override
    public void emitAdd(String dst, String src) {
        // The arithmetic and logic emitters use two-operand form, dst = dst op src, so dst's old
        // value is overwritten.
        code.append("add ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitSub(String dst, String src) {
        code.append("sub ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitMul(String dst, String src) {
        code.append("mul ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitDiv(String dst, String src) {
        code.append("div ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitSlt(String dst, String src) {
        // Sets dst to 1 when dst < src as signed values, otherwise to 0.
        code.append("slt ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitLogicalNot(String reg) {
        // An unsigned compare with 1 holds only for zero: 0 becomes 1, while 5 or -1 become 0.
        code.append("sltiu ").append(reg).append(", ").append(reg).append(", ").append("1").append("\n\t");
    }

    @Override
    public void emitOr(String dst, String src) {
        code.append("or ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitAnd(String dst, String src) {
        code.append("and ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void emitXor(String dst, String src) {
        code.append("xor ").append(dst).append(", ").append(dst).append(", ").append(src).append("\n\t");
    }

    @Override
    public void spillArgRegs() {
        // Copies a0–a3 into s0–s3, which saveRegisters stores and restoreRegisters reloads;
        // restoreArgRegs copies them back.
        for (int i = 0; i < 4; i++) {
            code.append("addi s").append(i).append(", ").append("a").append(i).append(", 0\n\t");
        }
    }

    @Override
    public void restoreArgRegs() {
        for (int i = 0; i < 4; i++) {
            code.append("addi a").append(i).append(", ").append("s").append(i).append(", 0\n\t");
        }
    }

    @Override
    public void emitCall(String label) {
        // jal puts the return address in ra, which emitReturn jumps back through.
        code.append("jal ra, ").append(label).append("\n\t");
    }

    @Override
    public void emitJump(String label) {
        // Writing the link to zero discards it, so this is a plain jump.
        code.append("jal zero, ").append(label).append("\n\t");
    }

    @Override
    public void emitBranchIfZero(String reg, String label) {
        // Branches when reg equals zero and otherwise falls through.
        code.append("beq ").append(reg).append(", zero, ").append(label).append("\n\t");
    }
}
