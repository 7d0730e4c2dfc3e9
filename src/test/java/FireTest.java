/*
 * Covers two cases on the first level: pressing fire with no rounds before the checkpoint, and,
 * after the checkpoint, switching weapons with 9 and paying the trial before firing a held
 * machine-gun burst at the guard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FireTest {

    /**
     * 5 with no rounds only shows "out of ammo"; the machine gun fires while 5 is held and
     * brings down the guard ahead, and letting go ends the burst. (The pistol: EnemyDownTest; the
     * rifle: SniperTest; the takedown: TakedownTest.)
     */
    @Test
    public void outOfAmmoThenMachineGunBurst() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        Walker guard = WorldEmu.guard();
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> WorldEmu.message(120), 1000);
        // Status 0 after the press: the empty-handed fire changed no player state; only message
        // 120 appeared.
        assertEquals(0, p.status);

        WorldEmu.passCheckpoint();
        Emu.press(Emu.NINE);
        WorldEmu.payTrial();
        assertEquals(1, p.weaponIndex);
        WorldEmu.walkUpToGuard(150);
        Emu.down(Emu.FIRE);
        Emu.waitFor(() -> p.status == 7, 1000);
        Emu.waitFor(() -> guard.hitsLeft == 0, 3000);
        Emu.up(Emu.FIRE);
        Emu.waitFor(() -> p.status == 9, 1000);
        // The bound takes fifteen machine-gun rounds as the starting amount, with at least three
        // spent on the guard's three hits.
        assertTrue(p.ammo[1] <= 15 - 3);
        assertEquals(7, guard.status);
        assertEquals("kills", 1, Game.level.killCount);
    }
}
