/*
 * Walks level 1 to its first tutorial prompt and checks that the prompt holds the player in place
 * until 8 is pressed. 8 then clears the prompt and moves the player into cover at entry(8, 0),
 * hidden; 2 brings him back out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A tutorial prompt holds the player until its key (8); 8 then ducks into cover. */
public class CoverPromptTest {
    @Test
    public void promptWaitsForDownWhichDucksIntoCover() throws Exception {
        WorldEmu.startLevel(1);
        Player2 p = WorldEmu.player();
        WorldEmu.holdUntil(Emu.RIGHT, () -> WorldEmu.effect(1) != null, 8000);
        assertEquals(1, WorldEmu.effect(1).stage);
        int x = p.posX;
        // Half a second of right while the prompt is up must leave posX unchanged.
        Emu.hold(Emu.RIGHT, 500);
        assertEquals(x, p.posX);
        assertNotNull(WorldEmu.effect(1));
        Emu.press(Emu.DOWN);
        // Status 16 is cover, reached at the same time as the prompt effect goes away.
        Emu.waitFor(() -> WorldEmu.effect(1) == null && p.status == 16, 2000);
        assertEquals(WorldEmu.entry(8, 0).posX, p.posX);
        assertTrue(p.hidden);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 0, 2000);
        assertFalse(p.hidden);
    }
}
