/*
 * Measures walking on level 0 against the dx of the first frame of sequence 2. Holding RIGHT must
 * move the player in whole steps of that dx. Holding LEFT first gives status 1 and turns kind to 1
 * before moving left, and kind stays 1 after stopping.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest {

    /** Holding 6 walks right by the walk cell's dx; holding 4 turns round first, then walks left. */
    @Test
    public void walksAndTurns() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        int step = Game.sequencesA[2].frames[0].dx;
        int x0 = p.posX;
        assertEquals(0, p.kind);
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> p.posX >= x0 + 3 * step, 3000);
        Emu.up(Emu.RIGHT);
        Emu.waitFor(() -> p.status == 0, 1000);
        int x1 = p.posX;
        assertEquals(0, (x1 - x0) % step);
        Emu.down(Emu.LEFT);
        Emu.waitFor(() -> p.status == 1, 1000);
        Emu.waitFor(() -> p.kind == 1, 2000);
        Emu.waitFor(() -> p.posX <= x1 - 3 * step, 3000);
        Emu.up(Emu.LEFT);
        Emu.waitFor(() -> p.status == 0, 1000);
        assertEquals(1, p.kind);
    }
}
