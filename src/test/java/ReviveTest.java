import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ReviveTest {

    /** Walks on from the checkpoint until the player dies, then waits for the retry screen. */
    static void dieAhead() throws Exception {
        Emu.down(Emu.RIGHT);
        try {
            Emu.waitFor(() -> Game.level.player.status == 13, 20000);
        } finally {
            Emu.up(Emu.RIGHT);
        }
        // Dead, 9 buys nothing.
        Emu.press(Emu.NINE);
        assertSame(EA_MoHA_MIDlet.canvas, Pay.shown());
        Emu.waitFor(() -> Game.stateId == 8, 20000);
    }

    /**
     * In the full version, bought at the checkpoint, continuing on the retry screen shows the
     * revive prompt: paid, play resumes from the checkpoint; unpaid, the game ends.
     */
    @Test
    public void continueAsksToPayForTheRevive() throws Exception {
        Emu.toTitle();
        Pay.toPlay();
        Pay.walkToCheckpoint();
        Pay.confirm(true);
        Emu.waitFor(() -> Pay.shown() == EA_MoHA_MIDlet.canvas, 5000);
        assertFalse(EA_MoHA_MIDlet.trialMode);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.press(Emu.RIGHT);
        int checkpointX = Game.gameState.savedX;

        dieAhead();
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
        Pay.confirm(true);
        Emu.waitFor(() -> Pay.shown() == EA_MoHA_MIDlet.canvas, 5000);
        assertEquals(1, Game.stateId);
        assertEquals(checkpointX, Game.level.player.posX);
        assertTrue(Game.level.player.status != 13);

        Emu.press(Emu.RIGHT_SOFT);
        dieAhead();
        Emu.press(Emu.LEFT_SOFT);
        Pay.prompt();
        Pay.confirm(false);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != EA_MoHA_MIDlet.instance, 5000);
        assertEquals(13, Game.stateId);
    }
}
