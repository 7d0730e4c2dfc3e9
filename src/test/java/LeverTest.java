/*
 * Plays level 5's lever sequence. Pressing 2 at x 112 carries the player to x 340. At 490 the
 * elevator answers only with message 31, and its status stays 0. Firing at 420 pulls the lever;
 * the test then waits for the lever to reach status 4, for the car to come down to y 351 and for
 * the light's depth to fall from 28 to 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The elevator is dead until its lever is pulled (5); the lever sends it down and puts out the light. */
public class LeverTest {
    @Test
    public void leverWakesTheElevatorAndFadesTheLight() throws Exception {
        WorldEmu.startLevel(5);
        Player2 p = WorldEmu.player();
        ActionRunner lever = (ActionRunner) WorldEmu.entry(10, 0);
        Walker2 car = (Walker2) WorldEmu.entry(13, 0);
        Door light = (Door) WorldEmu.entry(3, 0);
        assertEquals(28, light.depth);
        WorldEmu.walkTo(112);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 0 && p.posX == 340, 3000);
        WorldEmu.walkTo(490);
        Emu.press(Emu.UP);
        assertTrue(WorldEmu.message(31));
        assertEquals(0, car.status);
        WorldEmu.walkTo(420);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> lever.status == 4 && p.status == 0, 3000);
        assertTrue(WorldEmu.message(118));
        Emu.waitFor(() -> car.posY == 351 && car.status == 0, 4000);
        Emu.waitFor(() -> light.depth == 0, 3000);
    }
}
