/*
 * Plays the sniper scope on level 0. It walks past the checkpoint to x 250, gives the player 4
 * rifle rounds and enters the scope with #. It moves the crosshair right and up, holds breath with
 * 0, and fires with 5 once the walking guard lines up with targetX. gaugeFrame samples one screen
 * pixel to tell when the scope view is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SniperTest {

    /** The breath gauge's frame colour (99, 101, 158) at its corner, drawn by the scope view. */
    static int gaugeFrame() throws Exception {
        return Emu.screen().getRGB(6, 182) & 0xFFFFFF;
    }

    /**
     * # aims the rifle; 2/4/6/8 move the crosshair 6 px a frame; once the breath gauge is
     * full, 0 holds the breath and it moves 1 px a frame; 5 puts a round into the head of the
     * guard walking through the crosshair (headshot counted, recoil, aiming again); # leaves with
     * the old weapon.
     */
    @Test
    public void aimsHoldsBreathAndShoots() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        Walker guard = WorldEmu.guard();
        PlayerController scope = Game.playerController;
        WorldEmu.passCheckpoint();
        WorldEmu.walkTo(250);
        Emu.waitFor(() -> p.status == 0, 1000);
        // the game's rifle rounds lie on level 4; the test hands over what that pickup gives
        p.ammo[2] = 4;
        // Before the scope opens, that pixel must not have the gauge colour, so the later match
        // shows that the scope view was drawn.
        assertTrue(gaugeFrame() != 0x63659e);
        Emu.press(Emu.POUND);
        Emu.waitFor(() -> p.status == 19 && p.weaponIndex == 2, 1000);
        Emu.waitFor(() -> gaugeFrame() == 0x63659e, 1000);

        int x0 = scope.aimX;
        WorldEmu.holdUntil(Emu.RIGHT, () -> scope.aimX >= 470, 3000);
        // While breath is not held, every step is 6 px, so the distance moved is a multiple of 6.
        assertEquals(0, (scope.aimX - x0) % 6);
        Emu.waitFor(() -> scope.mode == 0, 5000);
        Emu.press(Emu.ZERO);
        // The press of 0 comes only after mode 0; mode 2 then shows that breath is held.
        Emu.waitFor(() -> scope.mode == 2, 1000);
        int y0 = scope.aimY;
        WorldEmu.holdUntil(Emu.UP, () -> scope.aimY <= guard.posY - 36, 3000);
        assertTrue("1 px a frame", scope.aimY >= y0 - 8 && scope.aimY <= guard.posY - 36);

        // the guard walks to the end of his floor and back through the crosshair
        Emu.waitFor(() -> Math.abs(guard.posX - scope.targetX) <= 2, 10000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> guard.hitsLeft == 0, 1000);
        assertEquals("headshots", 1, Game.level.headshotCount);
        // One round is spent: 4 becomes 3.
        assertEquals(3, p.ammo[2]);
        assertTrue(WorldEmu.message(61));
        // Status 19 again means the recoil has ended and the player is aiming once more.
        Emu.waitFor(() -> p.status == 19, 2000);

        Emu.press(Emu.POUND);
        Emu.waitFor(() -> p.status == 0, 1000);
        // Leaving the scope brings back weapon 0, the one held before #.
        assertEquals(0, p.weaponIndex);
    }
}
