import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest {

    static boolean showing(int stringId) {
        for (Effect e : Game.level.animators) {
            if (e.active && e.value == stringId) {
                return true;
            }
        }
        return false;
    }

    /**
     * J4d: 5 with no rounds shows "out of ammo"; the pistol spends one round a press; the machine
     * gun fires while 5 is held and brings down the guard ahead.
     */
    @Test
    public void firesEachWeapon() throws Exception {
        Player2 p = Emu.toPlay();
        Walker guard = (Walker) Game.level.layers[1][0];
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> showing(120), 1000);
        // the first checkpoint ends the trial; then the pistol rounds lie ahead
        Emu.down(Emu.RIGHT);
        Emu.pay();
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> p.ammo[0] > 0, 5000);
        Emu.up(Emu.RIGHT);
        Emu.waitFor(() -> p.status == 0, 1000);
        int rounds = p.ammo[0];
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> p.status == 9, 2000);
        assertEquals(rounds - 1, p.ammo[0]);
        assertEquals(3, guard.pauseTicks);

        Emu.press(Emu.NINE);
        Emu.pay();
        assertEquals(1, p.weaponIndex);
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> guard.canReach() && guard.posX - p.posX < 150, 5000);
        Emu.up(Emu.RIGHT);
        Emu.down(Emu.FIRE);
        Emu.waitFor(() -> p.status == 7, 1000);
        Emu.waitFor(() -> guard.pauseTicks == 0, 3000);
        Emu.up(Emu.FIRE);
        Emu.waitFor(() -> p.status == 9, 1000);
        assertTrue(p.ammo[1] <= 15 - 3);
        assertEquals(7, guard.status);
        assertEquals("kills", 1, Game.level.lastPlayerX);
    }
}
