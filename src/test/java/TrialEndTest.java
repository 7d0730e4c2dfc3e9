/*
 * Plays level 0 three times around the trial-end prompt at the first checkpoint. Declining closes
 * the game in state 13, and trialMode is still true after a restart. The second run pays through
 * passCheckpoint and play goes on. The last restart shows that the paid state was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialEndTest {

    /**
     * A fresh install is the trial. The first checkpoint shows the trial-end prompt: unpaid, the
     * game closes and stays the trial; paid, play goes on in the full version, which a restart
     * reads back from the RecordStore.
     */
    @Test
    public void checkpointEndsTheTrialOnlyWhenPaid() throws Exception {
        WorldEmu.startLevel(0);
        assertTrue(EA_MoHA_MIDlet.trialMode);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[0], Pay.walkToCheckpoint());
        assertEquals("sms://10660000", EA_MoHA_MIDlet.instance.lastAddress);
        Pay.confirm(false);
        Emu.assertExited();
        assertEquals(13, Game.stateId);

        Emu.restart();
        assertTrue(EA_MoHA_MIDlet.trialMode);
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        assertFalse(EA_MoHA_MIDlet.trialMode);
        assertEquals(1, Game.stateId);
        Player2 player = Game.level.player;
        int x = player.posX;
        // Holding RIGHT for half a second must move the player, which shows that play goes on
        // after paying.
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(player.posX > x);

        Emu.restart();
        assertFalse(EA_MoHA_MIDlet.trialMode);
    }
}
