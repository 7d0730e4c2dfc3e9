import static org.junit.Assert.*;

import org.junit.Test;

/** J4d/J4h: 5 right behind a guard takes it down (Walker.kill); the player then stands again. */
public class TakedownTest {
    @Test
    public void guardTakenDownFromBehind() throws Exception {
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        Walker w = (Walker) WorldEmu.entry(1, 0);
        WorldEmu.holdUntil(Emu.RIGHT, () -> w.posX - p.posX < 24, 20000);
        assertEquals(0, w.kind);
        WorldEmu.holdUntil(Emu.FIRE, () -> w.status == 4, 1000);
        assertEquals(14, p.status);
        Emu.waitFor(() -> w.status == 7 && p.status == 0, 3000);
        assertEquals(0, w.pauseTicks);
        assertEquals(1, Game.level.lastPlayerX);
        assertEquals(w.posX, p.posX);
    }
}
