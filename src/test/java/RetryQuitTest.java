import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9/J13: right soft on the retry screen quits; run() reaches destroyApp and the loop ends. */
public class RetryQuitTest {

    @Test
    public void rightSoftOnTheRetryScreenEndsTheMidlet() throws Exception {
        Emu.toTitle();
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 20000);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Game.stateId == 1, 5000);
        Thread.sleep(300);
        Emu.onDisplay(() -> Game.level.player.hurt(4)); // a hazard (layer 14) kills the player
        Emu.waitFor(() -> Game.stateId == 8, 15000);
        Emu.press(Emu.DOWN); // a direction is ignored here
        assertEquals(8, Game.stateId);
        Emu.down(Emu.RIGHT_SOFT);
        Emu.waitDestroyed();
        assertTrue(Game.shutdownRequested);
        int frames = Game.frameCounter;
        Thread.sleep(300);
        assertEquals(frames, Game.frameCounter);
    }
}
