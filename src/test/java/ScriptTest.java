/*
 * Starts level 3 past the checkpoint and walks right until the script engine is busy. It checks
 * that label 4 runs, that the bars reach 20 frames and that the camera pans while the player
 * stands still. Right soft switches to label 11, which leaves the player at x 200 and the zone at
 * status 2. Walking on to 260 must not start the scene again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A script zone starts the level's cut-scene; right soft jumps to its short version. */
public class ScriptTest {
    @Test
    public void cutSceneRunsAndRightSoftSkipsIt() throws Exception {
        WorldEmu.startLevel(3);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        TriggerZone zone = (TriggerZone) WorldEmu.entry(7, 1);
        int cameraX = Game.viewport.posX;
        WorldEmu.holdUntil(Emu.RIGHT, () -> Game.engine.isBusy(), 4000);
        assertEquals(4, Game.engine.lastLabel);
        Emu.waitFor(() -> Game.engine.repeatCount == 20 && Game.viewport.posX > cameraX + 40, 3000);
        assertEquals(0, p.status);
        assertTrue(p.posX < 200);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Game.engine.isBusy(), 2000);
        assertEquals(11, Game.engine.lastLabel);
        assertFalse(Game.inMenu);
        assertEquals(200, p.posX);
        assertEquals(2, zone.status);
        // The checkpoint before the zone was restored, the trial end is not asked again.
        assertFalse(EA_MoHA_MIDlet.trialMode);
        WorldEmu.walkTo(260);
        assertFalse(Game.engine.isBusy());
    }
}
