import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathRetryTest {

    /** Waits on the guard's floor until he walks back and shoots; the retry screen follows. */
    static void dieByTheGuard(Player2 p) throws Exception {
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> p.posX >= 300, 10000);
        Emu.up(Emu.RIGHT);
        Emu.waitFor(() -> p.status == 13, 20000);
        Emu.waitFor(() -> Game.stateId == 8, 10000);
    }

    /**
     * J4i/J9: shot dead, the player gets the retry screen; left soft (the revive purchase in the
     * full version) continues at the checkpoint with one more retry; dead again, right soft quits.
     */
    @Test
    public void continuesThenQuits() throws Exception {
        Player2 p = Emu.toPlay();
        Walker guard = (Walker) Game.level.layers[1][0];
        Emu.down(Emu.RIGHT);
        Emu.pay();
        int checkpointX = Game.gameState.savedX;
        dieByTheGuard(p);
        assertEquals(0, Game.level.lastPlayerZ);
        Emu.press(Emu.LEFT_SOFT);
        Emu.pay();
        assertEquals(1, Game.stateId);
        assertEquals("retries", 1, Game.level.lastPlayerZ);
        assertEquals(checkpointX, p.posX);
        assertEquals(0, p.status);
        assertEquals(1, p.phase);
        assertEquals(3, guard.pauseTicks);

        dieByTheGuard(p);
        // the MIDlet is gone before the key comes up
        Emu.down(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Game.stateId == 13 && Game.shutdownRequested, 5000);
        int frame = Game.frameCounter;
        Thread.sleep(300);
        assertEquals("the game loop has ended", frame, Game.frameCounter);
    }
}
