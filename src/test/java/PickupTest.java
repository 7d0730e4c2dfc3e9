/*
 * Starts level 2 and walks the player to x 110, over both pickups. It checks the weapon and rounds
 * they give and that both entries of layer 2 are marked status 1. Walking back to 50 and over them
 * again must leave the counts as they were, because a taken pickup gives nothing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Walking over pickups gives the machine gun with 10 rounds and adds pistol rounds, once. */
public class PickupTest {
    @Test
    public void pickupsGiveTheGunAndRounds() throws Exception {
        WorldEmu.startLevel(2);
        Player2 p = WorldEmu.player();
        assertFalse(p.hasSecondaryWeapon);
        assertEquals(2, p.ammo[0]);
        WorldEmu.walkTo(110);
        assertTrue(p.hasSecondaryWeapon);
        assertEquals(10, p.ammo[1]);
        assertEquals(1, p.weaponIndex);
        // Pistol rounds go from 2 to 6, so the pickups add 4.
        assertEquals(6, p.ammo[0]);
        assertEquals(1, WorldEmu.entry(2, 0).status);
        assertEquals(1, WorldEmu.entry(2, 1).status);
        // Each pickup message shows for a second, the earlier one first, then both are gone.
        Emu.waitFor(() -> WorldEmu.effect(0) == null, 5000);
        WorldEmu.walkTo(50);
        WorldEmu.walkTo(110);
        assertEquals(6, p.ammo[0]);
        assertEquals(10, p.ammo[1]);
    }
}
