/*
 * Drives the sixth level to its end: the player is placed on the upper floor and held walking
 * right into the exit zone. The test then follows Game.stateId from the ending text (12) through
 * the result screen (6) to the title (4), checking levelIndex and the stored best score along the
 * way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {

    /**
     * The sixth level's exit zone shows the ending text, which the walk key still held does
     * not skip; a key gives that level's result screen, and a key after a second the title.
     */
    @Test
    public void lastExitShowsEndingThenTitle() throws Exception {
        WorldEmu.startLevel(5);
        Player2 p = WorldEmu.player();
        // The way up (pads, lever, elevator) is the world tests'; the player is put on the upper
        // floor, short of the exit zone.
        Emu.onDisplay(() -> {
            p.posX = 920;
            p.posY = 223;
        });
        WorldEmu.holdUntil(Emu.RIGHT, () -> Game.stateId == 12, 3000);
        // By the time the ending shows, levelIndex already reads -1, and bestScores[5], the score
        // for the sixth level, has been filled.
        assertEquals(-1, Game.levelIndex);
        assertTrue(Game.bestScores[5] > 0);
        Thread.sleep(300);
        assertEquals(12, Game.stateId);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 6, 1000);
        Emu.press(Emu.FIRE);
        assertEquals(6, Game.stateId);
        Emu.waitFor(() -> Game.currentTimeMillis() - Game.lastTimeMark > 1000, 2000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 4, 2000);
        assertEquals(-1, Game.levelIndex);
    }
}
