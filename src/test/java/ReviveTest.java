/*
 * Covers the revive purchase in two runs of level 0. The first run buys the full version at the
 * checkpoint, dies ahead and declines the revive, which closes the game in state 13. The second
 * run restarts, still in the full version, dies again and pays, and play goes on at the
 * checkpoint's saved x. dieAhead is shared by both runs and also shows that 9 opens no prompt
 * there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReviveTest {

    /**
     * Walks on past the checkpoint, where a hazard kills the player; 9 buys nothing then. Waits
     * for the retry screen.
     */
    static void dieAhead() throws Exception {
        WorldEmu.walkTo(250);
        Emu.onDisplay(() -> WorldEmu.player().hurt(4));
        Emu.press(Emu.NINE);
        // The canvas still being current proves that 9 opened no purchase Form.
        assertSame(EA_MoHA_MIDlet.canvas, Pay.shown());
        Emu.waitFor(() -> Game.stateId == 8, 20000);
    }

    /**
     * In the full version (bought at the checkpoint), continue on the retry screen shows the revive
     * prompt. Unpaid, the game ends. Paid (after a restart, which keeps the full version), play
     * resumes from the checkpoint.
     */
    @Test
    public void continueAsksToPayForTheRevive() throws Exception {
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        dieAhead();
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
        Pay.confirm(false);
        Emu.assertExited();
        assertEquals(13, Game.stateId);

        Emu.restart();
        assertFalse(EA_MoHA_MIDlet.trialMode);
        WorldEmu.startLevel(0);
        // In the full version the checkpoint only records where play resumes.
        dieAhead();
        assertTrue(Game.gameState.active);
        // savedX is read before paying so that the position after the revive can be compared with
        // it.
        int checkpointX = Game.gameState.savedX;
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
        Pay.confirm(true);
        assertEquals(1, Game.stateId);
        assertEquals(checkpointX, Game.level.player.posX);
        assertTrue(Game.level.player.status != 13);
    }
}
