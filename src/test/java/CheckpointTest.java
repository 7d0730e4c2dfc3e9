/*
 * Walks level 0 in trial mode over its first checkpoint zone and checks the saved position, the
 * message shown and the end of trial mode after WorldEmu.payTrial(). It then walks back across the
 * zone to check that the zone does not fire again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The first checkpoint of level 0 saves the game state, says so and ends the trial. */
public class CheckpointTest {
    @Test
    public void firstCheckpointSavesAndAsksForTheFullVersion() throws Exception {
        WorldEmu.startLevel(0);
        assertTrue(EA_MoHA_MIDlet.trialMode);
        assertFalse(Game.gameState.active);
        // gameState.active turning true marks the save, so right is held only until then.
        WorldEmu.holdUntil(Emu.RIGHT, () -> Game.gameState.active, 4000);
        TriggerZone zone = (TriggerZone) WorldEmu.entry(7, 0);
        assertEquals(1, zone.kind2);
        assertEquals(WorldEmu.player().posX, Game.gameState.savedX);
        assertEquals(223, Game.gameState.savedY);
        assertTrue(WorldEmu.message(36));
        WorldEmu.payTrial();
        assertFalse(EA_MoHA_MIDlet.trialMode);
        // Passed once, the zone stays done.
        WorldEmu.walkTo(140);
        // Walking back over the zone leaves its status at 2.
        WorldEmu.walkTo(110);
        assertEquals(2, zone.status);
    }
}
