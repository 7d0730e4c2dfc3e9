/*
 * Plays level 3 past its checkpoint and opening cut-scene, then plants a charge at the target near
 * x 280. Each step is checked through the status of the player, the target, the tower and the
 * hazard block read by WorldEmu.entry(). It also checks where the player stands at the target and
 * after the blast.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 5 near a charge target plants the charge; it explodes, hides the tower and kills the hazard block. */
public class ChargeTest {
    @Test
    public void plantedChargeExplodes() throws Exception {
        WorldEmu.startLevel(3);
        WorldEmu.passCheckpoint();
        Player2 p = WorldEmu.player();
        TimedAnimator target = (TimedAnimator) WorldEmu.entry(17, 0);
        LedgeClimber block = (LedgeClimber) WorldEmu.entry(5, 0);
        IdleActor tower = (IdleActor) WorldEmu.entry(12, 0);
        // The level's cut-scene comes first and runs to its end.
        WorldEmu.holdUntil(Emu.RIGHT, () -> Game.engine.isBusy(), 4000);
        Emu.waitFor(() -> !Game.engine.isBusy(), 8000);
        WorldEmu.walkTo(280);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> p.status == 32, 1000);
        assertEquals(1, block.status);
        Emu.waitFor(() -> p.status == 33, 3000);
        // While planting (status 33) the player stands exactly at the target's x.
        assertEquals(target.posX, p.posX);
        Emu.waitFor(() -> target.status == 4, 4000);
        assertNotEquals(0, Game.level.effectSlots[0].status);
        assertEquals(1, tower.status);
        Emu.waitFor(() -> p.status == 0, 2000);
        // Once control returns, the player stands 85 px to the left of the target.
        assertEquals(target.posX - 85, p.posX);
        Emu.waitFor(() -> block.status == 3, 5000);
        assertEquals(1, block.target.bottom);
    }
}
