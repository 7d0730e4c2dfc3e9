/*
 * Plays level 4, calls elevator car entry(13, 0) down from y 223 to the floor at 351, boards it
 * and rides it back to 223. The checks allow the boarding press to lead straight into riding.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 2 beside the elevator calls the car, 2 boards it, 2 rides it up. */
public class ElevatorTest {
    @Test
    public void callsBoardsAndRides() throws Exception {
        WorldEmu.startLevel(4);
        Player2 p = WorldEmu.player();
        Walker2 car = (Walker2) WorldEmu.entry(13, 0);
        assertEquals(223, car.posY);
        WorldEmu.walkTo(100);
        Emu.press(Emu.UP);
        assertTrue(WorldEmu.message(97));
        // The car must both reach y 351 and come to rest (status 0) before boarding.
        Emu.waitFor(() -> car.posY == 351 && car.status == 0, 4000);
        // Boarding (state 22) and 2 held on to ride (state 23) can come in one press.
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 22 || p.status == 23, 1000);
        assertEquals(car.posX, p.posX);
        // Only when the press stopped at boarding is a second 2 needed to ride.
        if (p.status == 22) {
            Emu.press(Emu.UP);
        }
        Emu.waitFor(() -> p.status == 23, 1000);
        Emu.waitFor(() -> p.status == 0, 4000);
        assertEquals(223, p.posY);
        assertEquals(223, car.posY);
    }
}
