/*
 * Loads level 2 and lets it run for a second while collecting error output. It then checks
 * Game.level field by field against the values the level file holds: map size, tile grid,
 * per-layer object counts, the ledge and edge tables, and each typed object's parsed and reset
 * fields. Finally it reloads level 1 into the same TileMap to check the region arrays and the
 * guard.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * TileMap.load: level 2's geometry and objects come out as the file has them, the crate and the
 * hazard block add their ledges and edges, every object is reset by its resetState and then advanced;
 * level 1's regions and guard.
 */
public class LevelFileTest {
    @Test
    public void levelsLoadAsWritten() throws Exception {
        String err = Emu.errorsDuring(() -> {
            WorldEmu.startLevel(2);
            Thread.sleep(1000);
        });
        TileMap m = Game.level;
        assertEquals(1024, m.mapWidth);
        assertEquals(384, m.mapHeight);
        // 32 columns by 12 rows; with 32-unit tiles this matches the 1024 by 384 map.
        assertEquals(32 * 12, m.tileGrid.length);
        assertEquals(18, m.layerCount);
        // Object counts for the 18 layers; copyOf compares only the first 18 entries of
        // layerSizes.
        assertArrayEquals(new int[] {1, 0, 3, 1, 0, 1, 0, 3, 0, 1, 1, 0, 0, 1, 0, 2, 1, 0},
                java.util.Arrays.copyOf(m.layerSizes, 18));
        // Three file ledges and two for the crate; five file edges, one for the block, two for the crate.
        assertEquals(5, m.ledgeCount);
        assertEquals(144, m.ledges[2].y);
        assertEquals(440, m.ledges[2].left);
        assertEquals(326, m.ledges[3].y);
        assertEquals(8, m.edgeCount);
        assertEquals(730, m.edges[4].x);
        assertEquals(967, m.edges[5].x);
        assertEquals(132, m.edges[6].x);
        assertEquals(0, m.spawnCount + m.triggerCount + m.hitRegionCount + m.exitRegionCount);

        Powerup gun = (Powerup) m.layers[2][0];
        assertEquals(3, gun.itemKind);
        assertEquals(10, gun.amount);
        Door light = (Door) m.layers[3][0];
        assertEquals(30, light.depth);
        assertEquals(0, light.countdown);
        TriggerZone checkpoint = (TriggerZone) m.layers[7][0];
        assertEquals(1, checkpoint.kind2);
        assertEquals(850, checkpoint.minX);
        assertEquals(866, checkpoint.maxX);
        assertEquals(152, checkpoint.maxY);
        assertTrue(checkpoint.repeat);
        TriggerZone exit = (TriggerZone) m.layers[7][2];
        assertEquals(3, exit.kind2);
        assertEquals(31, exit.posX2);
        assertFalse(exit.repeat);
        ActionRunner lever = (ActionRunner) m.layers[10][0];
        // The high 16 bits hold 5 and 3, and the low bits hold 0; layerSizes gives layers 5 and 3
        // one object each.
        assertArrayEquals(new int[] {5 << 16, 3 << 16}, lever.indices);
        assertEquals(4, lever.sequenceIndex);
        Walker2 car = (Walker2) m.layers[13][0];
        assertEquals(143, car.topY);
        assertEquals(271, car.bottomY);
        assertEquals(31, car.messageId);
        WaitSequence pad = (WaitSequence) m.layers[15][0];
        assertEquals(15 << 16 | 1, pad.indices[0]);
        // Reset by resetState, then advanced: pads idle on 3, the car's light shows "ready".
        assertEquals(2, pad.status);
        assertEquals(3, pad.sequenceIndex);
        assertEquals(18, ((Actor) m.layers[16][0]).sequenceIndex);
        assertEquals(11, ((WalkingActor) m.layers[9][0]).sequenceIndex);
        assertEquals(8, ((LedgeClimber) m.layers[5][0]).sequenceIndex);
        // Drawing every object for a second printed no exception (a missing sound device aside).
        for (String line : err.split("\n")) {
            // A line fails only if it names an exception and comes from neither the MIDI player
            // nor the sound-line lookup, so a machine without audio still passes.
            assertFalse(line, line.contains("Exception") && !line.contains("Midi") && !line.contains("No line matching"));
        }

        // Level 1 for the region records (4 x int32) and the guard's kind byte (profile << 1 | facing).
        Emu.onDisplay(() -> {
            Game.level.release();
            Game.level.load("l1.bin");
        });
        assertEquals(1, m.spawnCount);
        Rect ladder = m.spawns[0];
        // The region record reads as left, top, right, bottom; 104 to 136 spans 32 units centred
        // on 120, the x that LadderTest's climb snaps to.
        assertArrayEquals(new int[] {104, 257, 136, 351}, new int[] {ladder.left, ladder.top, ladder.right, ladder.bottom});
        assertEquals(1, m.triggerCount);
        assertEquals(340, m.triggers[0].right);
        Walker guard = (Walker) m.layers[1][0];
        assertSame(Game.layerA, guard.type);
        // Under the profile << 1 | facing layout, kind 0 means profile 0, facing 0.
        assertEquals(0, guard.kind);
        assertEquals(3, guard.hitsLeft);
        TriggerZone prompt = (TriggerZone) m.layers[7][0];
        assertEquals(4, prompt.kind2);
        assertEquals(999, prompt.posX2);
        assertEquals(1, prompt.cellX);
    }
}
