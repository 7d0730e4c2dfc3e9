import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReviveTest {

    /** Dies past the checkpoint; 9 buys nothing then. Waits for the retry screen. */
    static void dieAhead() throws Exception {
        Pay.walkToDeath();
        Emu.press(Emu.NINE);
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
        Emu.toTitle();
        Pay.toPlay();
        Pay.walkToCheckpoint();
        Pay.confirm(true);
        Emu.waitFor(() -> Pay.shown() == EA_MoHA_MIDlet.canvas, 5000);
        // RS closes the menu the prompt opened.
        Emu.press(Emu.RIGHT_SOFT);
        dieAhead();
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
        Pay.confirm(false);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != EA_MoHA_MIDlet.instance, 5000);
        assertEquals(13, Game.stateId);

        Emu.restart();
        assertFalse(EA_MoHA_MIDlet.trialMode);
        Pay.toPlay();
        // In the full version the checkpoint only records where play resumes.
        dieAhead();
        assertTrue(Game.gameState.active);
        int checkpointX = Game.gameState.savedX;
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
        Pay.confirm(true);
        Emu.waitFor(() -> Pay.shown() == EA_MoHA_MIDlet.canvas, 5000);
        assertEquals(1, Game.stateId);
        assertEquals(checkpointX, Game.level.player.posX);
        assertTrue(Game.level.player.status != 13);
    }
}
