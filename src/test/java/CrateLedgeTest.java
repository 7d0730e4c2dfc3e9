/*
 * Plays level 2 in order: a jump on open floor, a push of crate entry(9, 0) to its wall stop, a
 * hop onto it and a climb to the next ledge. Each step is checked by player status and the exact
 * floor y the player lands on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 2 jumps on open floor; 6 pushes the crate to the wall; 2 hops onto it and climbs on. */
public class CrateLedgeTest {
    @Test
    public void jumpsPushesHopsAndClimbs() throws Exception {
        WorldEmu.startLevel(2);
        Player2 p = WorldEmu.player();
        WalkingActor crate = (WalkingActor) WorldEmu.entry(9, 0);
        WorldEmu.holdUntil(Emu.UP, () -> p.status == 3, 1000);
        Emu.waitFor(() -> p.status == 0, 2000);
        // The jump ends back on the floor at y 351, already past x 100.
        assertEquals(351, p.posY);
        assertTrue(p.posX > 100);
        WorldEmu.holdUntil(Emu.RIGHT, () -> p.status == 17, 3000);
        // Status 17 is pushing; the crate is pushed until it stops at x 282.
        WorldEmu.holdUntil(Emu.RIGHT, () -> crate.posX == 282, 12000);
        Emu.waitFor(() -> p.status == 0, 1000);
        assertTrue(crate.posX - p.posX <= 36);
        Emu.press(Emu.UP);
        // The hop lands on the crate top at y 325, 26 px above the floor.
        Emu.waitFor(() -> p.status == 0 && p.posY == 325, 2000);
        Emu.press(Emu.UP);
        // Status 18 is the climb that ends on the ledge at y 271.
        Emu.waitFor(() -> p.status == 18, 1000);
        Emu.waitFor(() -> p.status == 0 && p.posY == 271, 2000);
        assertTrue(p.posX > 300);
    }
}
