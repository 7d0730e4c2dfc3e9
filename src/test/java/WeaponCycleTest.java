import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaponCycleTest {

    /** J4e: * steps to the next slot with rounds, past the empty rifle; * away from the rifle ends sniper mode. */
    @Test
    public void cyclesLoadedSlots() throws Exception {
        Player2 p = Emu.toPlay();
        Emu.down(Emu.RIGHT);
        Emu.pay();
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> p.ammo[0] > 0, 5000);
        Emu.up(Emu.RIGHT);
        Emu.press(Emu.NINE);
        Emu.pay();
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
