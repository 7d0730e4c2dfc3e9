/*
 * Starts level 0, passes the checkpoint and takes down the guard through WorldEmu. It checks that
 * the guard's kind is 0, that it has no hits left, that one kill is counted and that the player
 * stands at the guard's x.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 5 right behind a guard takes it down (Walker.kill); the player then stands again. */
public class TakedownTest {
    @Test
    public void guardTakenDownFromBehind() throws Exception {
        WorldEmu.startLevel(0);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        Walker w = WorldEmu.guard();
        WorldEmu.takeDownGuard();
        assertEquals("taken from behind", 0, w.kind);
        assertEquals(0, w.hitsLeft);
        assertEquals(1, Game.level.killCount);
        assertEquals(w.posX, p.posX);
    }
}
