import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeleeTest {

    /**
     * J4d: 5 within reach of a guard takes him down: the player holds still while the takedown
     * plays, then the guard lies down, counted as a kill, and the player is free again.
     */
    @Test
    public void takesDownTheGuard() throws Exception {
        Player2 p = Emu.toPlay();
        Walker guard = (Walker) Game.level.layers[1][0];
        Emu.down(Emu.RIGHT);
        Emu.pay();
        // catch up with the guard walking away
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> guard.posX - p.posX < 30, 15000);
        Emu.up(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> p.status == 14 && guard.status == 4, 1000);
        assertEquals(guard.posX, p.posX);
        // the takedown stands beside the step's hop prompt, which 2 closes
        Thread.sleep(300);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> guard.status == 7 && p.status == 0, 5000);
        assertEquals(0, guard.pauseTicks);
        assertEquals("kills", 1, Game.level.lastPlayerX);
        assertEquals(1, p.phase);
    }
}
