/*
 * Starts level 0, passes the checkpoint and walks until pistol rounds appear, then buys the second
 * weapon with 9 and payTrial. It checks that * goes from weapon 1 to 0 and back to 1, skipping the
 * rifle, which has no rounds. It also checks that * pressed in the scope drops back to weapon 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaponCycleTest {

    /** The * key steps to the next slot with rounds, past the empty rifle; * away from the rifle ends sniper mode. */
    @Test
    public void cyclesLoadedSlots() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        WorldEmu.passCheckpoint();
        WorldEmu.holdUntil(Emu.RIGHT, () -> p.ammo[0] > 0, 5000);
        Emu.press(Emu.NINE);
        WorldEmu.payTrial();
        assertEquals(1, p.weaponIndex);
        assertEquals(0, p.ammo[2]);
        Emu.press(Emu.STAR);
        Emu.waitFor(() -> p.weaponIndex == 0, 1000);
        Emu.press(Emu.STAR);
        Emu.waitFor(() -> p.weaponIndex == 1, 1000);
        Emu.press(Emu.POUND);
        Emu.waitFor(() -> p.status == 19 && p.weaponIndex == 2, 1000);
        Emu.press(Emu.STAR);
        Emu.waitFor(() -> p.status != 19, 1000);
        assertEquals(1, p.weaponIndex);
    }
}
