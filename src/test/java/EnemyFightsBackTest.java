/*
 * Checks the guard's answer to a first pistol hit from behind. Before the shot it faces away (kind
 * 0) and stays on task 0. Once hitsLeft drops to 2, its kind becomes 1 and it reaches task 3. The
 * player then ends in status 13 at phase 0, and the guard still needs two hits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A guard shot from behind turns, aims and shoots the player (Player2.hurt). */
public class EnemyFightsBackTest {
    @Test
    public void shotGuardTurnsAndShoots() throws Exception {
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        Walker w = WorldEmu.guard();
        WorldEmu.walkUpToGuard(150);
        assertEquals(6, p.ammo[0]);
        assertEquals(0, w.kind);
        assertTrue(w.canReach());
        Thread.sleep(600);
        assertEquals(0, w.task);
        WorldEmu.holdUntil(Emu.FIRE, () -> w.hitsLeft == 2, 2000);
        assertEquals(1, w.kind);
        Emu.waitFor(() -> w.task == 3, 2000);
        Emu.waitFor(() -> p.status == 13, 3000);
        assertEquals(0, p.phase);
        assertEquals(2, w.hitsLeft);
    }
}
