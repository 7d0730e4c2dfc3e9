/*
 * Shoots the first level's guard three times with the pistol from 150 units away. It then checks
 * that the guard is down for good: status 7, one kill counted, three of the six pistol rounds
 * left, no movement over 1.5 s, the player never hurt, and no nearest enemy left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Each hit turns the guard and restarts its aim; the third hit brings it down for good. */
public class EnemyDownTest {
    @Test
    public void threeHitsBringTheGuardDown() throws Exception {
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        Walker w = WorldEmu.guard();
        WorldEmu.walkUpToGuard(150);
        for (int hits = 1; hits <= 3; hits++) {
            // hitsLeft counts down from 3, so after hit n it must read 3 - n; the loop waits for
            // each value in turn.
            int left = 3 - hits;
            WorldEmu.holdUntil(Emu.FIRE, () -> w.hitsLeft == left, 1000);
        }
        assertEquals(7, w.status);
        assertEquals(1, Game.level.killCount);
        assertEquals(3, p.ammo[0]);
        int x = w.posX;
        Thread.sleep(1500);
        assertEquals(x, w.posX);
        assertNotEquals(13, p.status);
        assertNull(p.findNearestEnemy());
    }
}
