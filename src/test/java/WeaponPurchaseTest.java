/*
 * Drives one level through the machine-gun purchase with emulated keys and the Pay helper. It
 * checks ammo, weapon and state after an unpaid answer, then checks that 9 opens no prompt while
 * the in-game menu is up, and finally checks the result of a paid answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponPurchaseTest {

    /**
     * In play, 9 shows the machine-gun prompt. Unpaid, play goes on without the gun; 9 does nothing
     * while the menu is open; paid, the gun is given with 15 rounds and selected.
     */
    @Test
    public void nineBuysTheMachineGunOnlyWhenPaid() throws Exception {
        WorldEmu.startLevel(0);
        Player2 player = Game.level.player;

        Emu.press(Emu.NINE);
        assertEquals(EA_MoHA_MIDlet.purchaseMessages[1], Pay.prompt());
        assertEquals("sms://10660000", EA_MoHA_MIDlet.instance.lastAddress);
        Pay.confirm(false);
        // Unpaid, the game is back in state 1, the same in-play state that startLevel waits for.
        assertEquals(1, Game.stateId);
        assertEquals(0, player.ammo[1]);
        assertFalse(player.hasSecondaryWeapon);
        assertEquals(0, player.weaponIndex);

        // The prompt hid the canvas, which opened the in-game menu; 9 is ignored there.
        assertTrue(Game.inMenu);
        Emu.press(Emu.NINE);
        // The pause gives the ignored press time to have shown a prompt; the canvas still being
        // current proves that none came.
        Thread.sleep(300);
        assertSame(EA_MoHA_MIDlet.canvas, Pay.shown());
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Game.inMenu, 5000);

        Emu.press(Emu.NINE);
        Pay.prompt();
        Pay.confirm(true);
        assertEquals(15, player.ammo[1]);
        assertTrue(player.hasSecondaryWeapon);
        assertEquals(1, player.weaponIndex);
        assertTrue(EA_MoHA_MIDlet.trialMode);
    }
}
