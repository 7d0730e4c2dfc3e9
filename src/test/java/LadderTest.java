/*
 * Walks to x 110 on level 1 and holds 2 until climbing (status 6) puts the player at the ladder's
 * x of 120. It then climbs to the upper floor at y 255 and back down to 351, still at x 120.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 2 climbs the ladder to the upper floor, 8 climbs back down. */
public class LadderTest {
    @Test
    public void climbsUpAndDown() throws Exception {
        WorldEmu.startLevel(1);
        Player2 p = WorldEmu.player();
        WorldEmu.walkTo(110);
        WorldEmu.holdUntil(Emu.UP, () -> p.status == 6, 2000);
        assertEquals(120, p.posX);
        WorldEmu.holdUntil(Emu.UP, () -> p.status == 0 && p.posY == 255, 6000);
        WorldEmu.holdUntil(Emu.DOWN, () -> p.status == 0 && p.posY == 351, 6000);
        assertEquals(120, p.posX);
    }
}
