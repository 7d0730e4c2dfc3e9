/*
 * Kills the player on level 0 with hurt(4) on the display thread and waits for the retry screen,
 * state 8. A direction key must leave it there, while holding right soft must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Right soft on the retry screen quits; run() reaches destroyApp and the loop ends. */
public class RetryQuitTest {

    @Test
    public void rightSoftOnTheRetryScreenEndsTheMidlet() throws Exception {
        WorldEmu.startLevel(0);
        Emu.onDisplay(() -> WorldEmu.player().hurt(4)); // a hazard (layer 14) kills the player
        Emu.waitFor(() -> Game.stateId == 8, 15000);
        Emu.press(Emu.DOWN); // a direction is ignored here
        assertEquals(8, Game.stateId);
        Emu.down(Emu.RIGHT_SOFT);
        Emu.assertExited();
    }
}
