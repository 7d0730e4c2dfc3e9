/*
 * Checks rules that need no play: the score formula, the mm:ss timer text, the reader that splits
 * shorts on commas and newlines, and the medal thresholds for each level. start brings the game to
 * the title screen once, before any of the tests run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.toTitle();
    }

    /** Score = time bonus (10000 - ms/100, floored at 0) + 50 per kill + 100 per headshot - 100 per retry, floored at 0. */
    @Test
    public void computeScore() {
        // 250000 ms gives 10000 - 2500 = 7500. Two kills add 100, one headshot adds 100 and one
        // retry takes 100, giving 7600.
        assertEquals(7600, Game.computeScore(0, 250000, 2, 1, 1));
        assertEquals(10000, Game.computeScore(3, 0, 0, 0, 0));
        // 2000000 ms gives a time bonus below 0, floored to 0, so only the 3 kills count: 150.
        assertEquals(150, Game.computeScore(0, 2000000, 3, 0, 0));
        // 990000 ms leaves a bonus of 100, and 5 retries take 500; the total floors at 0.
        assertEquals(0, Game.computeScore(0, 990000, 0, 0, 5));
    }

    @Test
    public void formatTime() {
        Game.formatTime(0);
        assertEquals("00:00", Game.timeText);
        // 125999 ms is 125 whole seconds, 2 minutes 5 seconds; the leftover 999 ms is dropped.
        Game.formatTime(125999);
        assertEquals("02:05", Game.timeText);
        Game.formatTime(59 * 60000 + 59000);
        assertEquals("59:59", Game.timeText);
    }

    /** sniper.txt's reader keeps a last value that no newline or comma ends. */
    @Test
    public void readShortsKeepsTheLastValue() {
        Tokenizer tokenizer = new Tokenizer();
        tokenizer.buffer = "3,-12\n45".toCharArray();
        tokenizer.length = tokenizer.buffer.length;
        assertArrayEquals(new short[] {3, -12, 45}, tokenizer.readShorts());
    }

    /** Per level, a score at or above threshold A gets medal 0 (frame 4), at or above B medal 1, else (or none) medal 2. */
    @Test
    public void rankThresholds() throws Exception {
        // Five results for each of six levels, plus one slot for the records-page call.
        int[] ranks = new int[6 * 5 + 1];
        Emu.onDisplay(() -> {
            int k = 0;
            for (int i = 0; i < 6; i++) {
                long a = Game.scoreThresholdsA[i], b = Game.scoreThresholdsB[i];
                // Each threshold and the value one below it test both sides of A and of B; 0 falls
                // below both.
                for (long v : new long[] {a, a - 1, b, b - 1, 0}) {
                    ranks[k++] = Game.drawRankIcon(false, i, 0, 0, v);
                }
            }
            // With the first argument true, the level's stored best is drawn instead of the passed
            // 0, so setting the best to A must give medal 0.
            Game.bestScores[2] = Game.scoreThresholdsA[2];
            ranks[k] = Game.drawRankIcon(true, 2, 0, 0, 0);
        });
        for (int i = 0; i < 6; i++) {
            assertEquals("level " + i, "0 1 1 2 2", ranks[5 * i] + " " + ranks[5 * i + 1] + " " + ranks[5 * i + 2] + " " + ranks[5 * i + 3] + " " + ranks[5 * i + 4]);
        }
        assertEquals("the records page reads the level's best", 0, ranks[30]);
        assertEquals(9050, Game.scoreThresholdsA[0]);
        assertEquals(5471, Game.scoreThresholdsB[5]);
    }
}
