/*
 * Calls the menu and save code directly inside Emu.onDisplay rather than through key presses. The
 * save test fills StateSnapshot with seeded values through reflection, writes it, overwrites
 * everything in memory with other values, loads, and compares text dumps. The other two set
 * GameScreen's state and selectedIndex, then call toggleOptions or handleInput.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the menus and the save: the record round trip, option toggles, wrap-around. */
public class MenuRulesTest {

    @BeforeClass
    public static void title() throws Exception {
        Emu.toTitle();
    }

    /** Fills every saved field of the snapshot with values drawn from seed. */
    static void fill(StateSnapshot s, int seed) throws Exception {
        for (Field f : StateSnapshot.class.getDeclaredFields()) {
            // Statics are not part of a snapshot, and active is skipped because the save always
            // writes it as false.
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("active")) {
                continue;
            }
            f.setAccessible(true);
            Object v = f.get(s);
            // Arrays are filled in place, so each keeps the length the snapshot already gave it.
            if (v != null && v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    // Mixes seed, index and field name so that neighbouring elements and fields
                    // differ; for seed 1 and index 0, x is 7919 plus the name's hash.
                    int x = seed * 7919 + i * 104729 + f.getName().hashCode();
                    // Byte and short arrays take the low bits of x; any other array gets the int x
                    // * 31, wrapping on overflow.
                    Object e = v instanceof byte[] ? (Object) (byte) x : v instanceof short[] ? (Object) (short) x : (Object) (x * 31);
                    Array.set(v, i, e);
                }
            } else if (f.getType() == boolean.class) {
                // Only the parity of seed plus name length counts, so seeds 1 and 2 always give
                // the same field opposite values.
                f.setBoolean(s, (seed + f.getName().length()) % 2 == 0);
            } else if (f.getType() == byte.class) {
                f.setByte(s, (byte) (seed * 13 + f.getName().length()));
            } else {
                // setInt also widens into long fields; seeds 1 and 2 give values that differ by
                // 100003.
                f.setInt(s, seed * -100003 + f.getName().hashCode());
            }
        }
    }

    /**
     * Dumps every declared field, statics and active included, as name=value lines; wrapping the
     * value for deepToString prints a primitive array's contents.
     */
    static String dump(StateSnapshot s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Field f : StateSnapshot.class.getDeclaredFields()) {
            f.setAccessible(true);
            Object v = f.get(s);
            b.append(f.getName()).append('=').append(v != null && v.getClass().isArray()
                    ? java.util.Arrays.deepToString(new Object[] {v}) : String.valueOf(v)).append('\n');
        }
        return b.toString();
    }

    @Test
    public void saveRecordGivesBackEveryField() throws Exception {
        // Six scores covering the 64-bit range: all ones, bit 31 alone, a value past 32 bits, a
        // mixed pattern, all ones again, and a small positive.
        long[] times = {-1L, 1L << 31, 5_000_000_000L, 0x0123456789ABCDEFL, -1L, 9050L};
        String[] expected = new String[1];
        Throwable[] failed = new Throwable[1];
        Emu.onDisplay(() -> {
            try {
                EA_MoHA_MIDlet.trialMode = true;
                Game.soundOn = false;
                Game.vibrationOn = true;
                Game.hintsOn = false;
                Game.unlockedLevels = 4;
                // Bits are set on both sides of the 32-bit boundary, so both halves of the long
                // must come back.
                Game.playTimeMs = 0x100000001L;
                System.arraycopy(times, 0, Game.bestScores, 0, 6);
                fill(Game.gameState, 1);
                expected[0] = dump(Game.gameState);
                Game.writeSaveData();

                EA_MoHA_MIDlet.trialMode = false; // (only in memory: nothing is bought here)
                Game.soundOn = true;
                Game.vibrationOn = false;
                Game.hintsOn = true;
                Game.unlockedLevels = 1;
                Game.playTimeMs = 0;
                java.util.Arrays.fill(Game.bestScores, 7L);
                // Seed 2 differs from seed 1 in every field, and active is set to true, so each
                // compared field shows whether loadSaveData restored it.
                fill(Game.gameState, 2);
                Game.gameState.active = true;
                Game.loadSaveData();
            } catch (Throwable t) {
                // Errors thrown inside the lambda are stored and asserted after it returns, so
                // they fail this test.
                failed[0] = t;
            }
        });
        assertEquals(null, failed[0]);
        assertTrue(EA_MoHA_MIDlet.trialMode);
        assertFalse(Game.soundOn);
        assertEquals(true, Game.vibrationOn);
        assertFalse(Game.hintsOn);
        assertEquals(4, Game.unlockedLevels);
        assertEquals(0x100000001L, Game.playTimeMs);
        assertArrayEquals(times, Game.bestScores);
        assertFalse(Game.gameState.active); // always written as false
        // The active line is stripped from both dumps: expected holds active's value before the
        // save, and the loaded value is checked above.
        assertEquals(expected[0].replace("active=false", "").replace("active=true", ""),
                dump(Game.gameState).replace("active=false", ""));
    }

    /** Each option row flips its own setting, and its label becomes the new setting's string. */
    @Test
    public void optionRowsToggleTheirSettingAndShowIt() throws Exception {
        GameScreen m = Game.menu;
        // For each row, one toggle must flip only that setting and relabel it, and a second toggle
        // must restore both.
        for (int row = 0; row < 3; row++) {
            int r = row;
            boolean[] before = {Game.soundOn, Game.vibrationOn, Game.hintsOn};
            int[] labels = m.menuItems[1].clone();
            Emu.onDisplay(() -> {
                m.state = 1;
                m.selectedIndex = r;
                m.toggleOptions();
            });
            boolean[] now = {Game.soundOn, Game.vibrationOn, Game.hintsOn};
            for (int i = 0; i < 3; i++) {
                assertEquals(i == row ? !before[i] : before[i], now[i]);
            }
            // Each row has an on/off label pair: 47/48, 49/50, 51/52. For example, row 1 turned on
            // gives 47 + 2 = 49.
            assertEquals(now[row] ? 47 + 2 * row : 48 + 2 * row, m.menuItems[1][row]);
            // state and selectedIndex still hold from the first call, so this toggles the same row
            // back.
            Emu.onDisplay(m::toggleOptions);
            assertEquals(before[row], new boolean[] {Game.soundOn, Game.vibrationOn, Game.hintsOn}[row]);
            assertArrayEquals(labels, m.menuItems[1]);
        }
        Emu.onDisplay(() -> m.state = 0);
    }

    @Test
    public void upAndDownWrapInEveryList() throws Exception {
        GameScreen m = Game.menu;
        // Each pair is a menu state and its row count: 5 in the main list, 3 in state 1's options,
        // 2 in state 3.
        int[][] cases = {{0, 5}, {1, 3}, {3, 2}};
        for (int[] c : cases) {
            int[] seen = new int[3];
            Emu.onDisplay(() -> {
                m.state = c[0];
                m.selectedIndex = 0;
                Game.keyState = 1; // up from the first row
                m.handleInput();
                seen[0] = m.selectedIndex;
                Game.keyState = 2; // down from the last row
                m.handleInput();
                seen[1] = m.selectedIndex;
                Game.keyState = 2;
                m.handleInput();
                seen[2] = m.selectedIndex;
                m.state = 0;
                Game.keyState = 0;
            });
            // Up from row 0 wraps to count - 1, then two downs give 0 and 1; the main list gives
            // 4, 0, 1.
            assertArrayEquals("state " + c[0], new int[] {c[1] - 1, 0, 1}, seen);
        }
    }
}
