import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialEndTest {

    /**
     * A fresh install is the trial. The first checkpoint shows the trial-end prompt: unpaid, the
     * game closes and stays the trial; paid, play goes on in the full version, which a restart
     * reads back from the RecordStore.
     */
    @Test
    public void checkpointEndsTheTrialOnlyWhenPaid() throws Exception {
        Emu.toTitle();
        assertTrue(EA_MoHA_MIDlet.trialMode);
        Pay.toPlay();
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[0], Pay.walkToCheckpoint());
        assertEquals("sms://10660000", EA_MoHA_MIDlet.instance.lastAddress);
        Pay.confirm(false);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != EA_MoHA_MIDlet.instance, 5000);
        assertEquals(13, Game.stateId);

        Emu.restart();
        assertTrue(EA_MoHA_MIDlet.trialMode);
        Pay.toPlay();
        Pay.walkToCheckpoint();
        Pay.confirm(true);
        Emu.waitFor(() -> Pay.shown() == EA_MoHA_MIDlet.canvas, 5000);
        assertFalse(EA_MoHA_MIDlet.trialMode);
        assertEquals(1, Game.stateId);
        // The prompt hid the canvas, which opened the in-game menu: RS resumes play. The canvas
        // never saw 6 released, so the first press only lets it go.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.press(Emu.RIGHT);
        Player2 player = Game.level.player;
        int x = player.posX;
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(player.posX > x);

        Emu.restart();
        assertFalse(EA_MoHA_MIDlet.trialMode);
    }
}
