/*
 * Builds a checkpoint snapshot by hand on level 3. It changes the player, guard, pickup, ledge
 * block, script zone, tower and target, calls notifyTrigger on the checkpoint, scrambles the same
 * fields, and resets with resetLevel(false). Everything runs in one onDisplay block, so no game
 * frame runs between saving, scrambling and the reset. The second block clears the snapshot first
 * and resets again, to show what a reset does without one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** StateSnapshot: what notifyTrigger saved, resetLevel(false) (continue, skip) puts back. */
public class SnapshotTest {
    @Test
    public void restorePutsPlayerAmmoAndLayersBack() throws Exception {
        WorldEmu.startLevel(3);
        TileMap m = Game.level;
        Player2 p = m.player;
        // The casts fix which object type sits at index 0 or 1 of layers 1, 2, 5, 7, 12 and 17 on
        // this level; any other layout throws ClassCastException here.
        TriggerZone checkpoint = (TriggerZone) m.layers[7][0];
        Walker guard = (Walker) m.layers[1][0];
        Powerup rounds = (Powerup) m.layers[2][0];
        LedgeClimber block = (LedgeClimber) m.layers[5][0];
        TriggerZone script = (TriggerZone) m.layers[7][1];
        IdleActor tower = (IdleActor) m.layers[12][0];
        TimedAnimator target = (TimedAnimator) m.layers[17][0];
        Emu.onDisplay(() -> {
            p.posX = 650;
            p.ammo[0] = 5;
            p.ammo[2] = 3;
            p.weaponIndex = 2;
            guard.hitsLeft = 0;
            guard.status = 7;
            guard.posX = 870;
            rounds.status = 1;
            block.status = 3;
            block.openBlock();
            script.status = 2;
            tower.status = 1;
            target.status = 4;
            checkpoint.kind = 1;
            Game.gameState.notifyTrigger(checkpoint);
            p.posX = 300;
            p.ammo[0] = 0;
            p.ammo[2] = 0;
            p.weaponIndex = 0;
            rounds.status = 0;
            block.status = 0;
            script.status = 0;
            tower.status = 0;
            target.status = 0;
            m.resetLevel(false);
        });
        assertEquals(650, p.posX);
        // The test never sets posY 223 or player kind 1, so both come from the restore.
        assertEquals(223, p.posY);
        assertEquals(1, p.kind);
        assertEquals(5, p.ammo[0]);
        assertEquals(3, p.ammo[2]);
        assertEquals(2, p.weaponIndex);
        assertEquals(0, guard.hitsLeft);
        assertEquals(7, guard.status);
        assertEquals(870, guard.posX);
        assertEquals(1, rounds.status);
        // resetState attached the block's edge again; the restored state 3 releases it once more
        assertEquals(3, block.status);
        assertEquals(1, block.target.bottom);
        assertEquals(2, script.status);
        assertEquals(1, tower.status);
        assertEquals(4, target.status);
        // Without a snapshot the same reset only ticks: the guard is back at its post (900, its
        // first walking step already taken to the left).
        int[] after = new int[4];
        Emu.onDisplay(() -> {
            Game.gameState.clearState();
            m.resetLevel(false);
            after[0] = guard.hitsLeft;
            after[1] = guard.posX;
            after[2] = p.posX;
            after[3] = block.status;
        });
        // With no snapshot, the guard has 3 hits left and stands at 897, which is 900 less one 3
        // px step. The player is at 40 and the block is at status 0.
        assertArrayEquals(new int[] {3, 897, 40, 0}, after);
    }
}
