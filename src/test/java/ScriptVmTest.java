/*
 * Inspects the parsed ScriptVm of level 3, then runs two labels on the display thread. The label
 * offsets must rise strictly. Label 7's instructions are compared by mapped command and operands
 * up to the zero opcode that ends it, just before label 8. Label 11 finishes within the call,
 * while label 4 stays busy across frames, so the test polls pc and repeatCount.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** ScriptVm: scripts.pk parses into its 15 labels with words and numbers resolved; scripts run. */
public class ScriptVmTest {
    @Test
    public void scriptsParseAndRun() throws Exception {
        WorldEmu.startLevel(3);
        ScriptVm vm = Game.engine;
        // The empty config script is only an end marker after the shared one at 0.
        assertEquals(1, vm.labelOffsets[0]);
        assertEquals(2, vm.labelOffsets[1]);
        for (int label = 1; label < 15; label++) {
            assertTrue(vm.labelOffsets[label] > vm.labelOffsets[label - 1]);
        }
        int pc = vm.labelOffsets[7];
        int[][] endgame = {{133, 0, 0, 0}, {129, 0, 0, 0}, {106, 784, 0, 8}, {103, 1000, 0, 0}, {105, 950, 0, 0}, {146, 1, 0, 0}};
        for (int[] line : endgame) {
            Instruction in = vm.instructions[pc++];
            // opcodeCommands maps an instruction's opcode back to its command number, so the
            // expected rows list command numbers, not raw opcodes.
            assertArrayEquals(line, new int[] {vm.opcodeCommands[in.opcode], in.operandA, in.operandB, in.operandC});
        }
        assertEquals(0, vm.instructions[pc].opcode);
        assertEquals(vm.labelOffsets[8], pc + 1);
        assertEquals(108, vm.opcodeCommands[vm.instructions[vm.labelOffsets[11] + 1].opcode]);

        // A short version runs through within the call and leaves the VM idle.
        Player2 p = WorldEmu.player();
        Emu.onDisplay(() -> vm.jumpToLabel(11));
        assertFalse(vm.isBusy());
        assertEquals(200, p.posX);
        assertEquals(2, WorldEmu.entry(7, 1).status);

        // A cut-scene waits on its commands frame by frame: 20 frames of bars, the pan, half of
        // delay 1200.
        long start = System.currentTimeMillis();
        Emu.onDisplay(() -> vm.jumpToLabel(4));
        // Right after the jump, pc is already one past the label's offset; the test then waits for
        // it to reach two past, where repeatCount is 20.
        assertEquals(vm.labelOffsets[4] + 1, vm.pc);
        Emu.waitFor(() -> vm.pc == vm.labelOffsets[4] + 3, 3000);
        assertEquals(20, vm.repeatCount);
        Emu.waitFor(() -> !vm.isBusy(), 6000);
        assertTrue(System.currentTimeMillis() - start > 1400);
        assertEquals(200, p.posX);
        assertEquals(0, p.status);
    }
}
