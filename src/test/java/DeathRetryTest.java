/*
 * Lets the guard of level 0 shoot the player after the checkpoint, then takes the continue on the
 * retry screen. The test checks that the player returns at the saved x, that the guard is restored
 * and that retryCount goes from 0 to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathRetryTest {

    /**
     * Shot dead by the guard, who comes back along his beat and sees the player waiting
     * short of it, the player gets the retry screen; left soft (the revive purchase in the full
     * version) continues at the checkpoint, with the guard back on his beat and one more retry
     * counted. (Quitting: RetryQuitTest.)
     */
    @Test
    public void continuesAtTheCheckpoint() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        Walker guard = WorldEmu.guard();
        WorldEmu.passCheckpoint();
        int checkpointX = Game.gameState.savedX;
        WorldEmu.walkTo(250); // the beat starts at x 336
        // Status 13 is the player shot dead; the guard may need most of the 40 s to patrol back
        // into sight.
        Emu.waitFor(() -> p.status == 13, 40000);
        Emu.waitFor(() -> Game.stateId == 8, 10000);
        assertEquals(0, Game.level.retryCount);
        Emu.press(Emu.LEFT_SOFT);
        // Answers the purchase prompt that left soft opens, as in the trial.
        WorldEmu.payTrial();
        assertEquals(1, Game.stateId);
        assertEquals("retries", 1, Game.level.retryCount);
        assertEquals(checkpointX, p.posX);
        assertEquals(0, p.status);
        assertEquals(1, p.phase);
        // The guard is back in its spawn state: 3 hits and status 0.
        assertEquals(3, guard.hitsLeft);
        assertEquals(0, guard.status);
    }
}
