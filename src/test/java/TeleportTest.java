/*
 * On level 5 the player walks to x 112 and presses 2; status 24 marks the teleport, after which
 * the player stands at 340, 351. Pressing 2 again brings the player back to x 120, 8 px past the
 * spot walked to.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 2 on a teleport pad moves the player to the linked pad beyond the wall, and back. */
public class TeleportTest {
    @Test
    public void padsMoveThePlayerBothWays() throws Exception {
        WorldEmu.startLevel(5);
        Player2 p = WorldEmu.player();
        WorldEmu.walkTo(112);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 24, 1000);
        Emu.waitFor(() -> p.status == 0 && p.posX == 340, 3000);
        assertEquals(351, p.posY);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 0 && p.posX == 120, 4000);
    }
}
