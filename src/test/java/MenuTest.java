/*
 * Drives the in-game menu with emulated keys and checks GameScreen fields and screen pixels. The
 * tests share one MIDlet and rely on name order. The first loads level 0 from the title; each
 * middle test reopens the menu with openMenu from wherever the previous one stopped and returns it
 * to the main list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu, run in name order in one MIDlet: the last test exits it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** From the title, the briefing or play, opens the menu during play (5 on the title, RS, RS). */
    static void openMenu() throws Exception {
        // Coming from the briefing (state 5, where the first test stops), right soft enters play,
        // state 1.
        if (Game.stateId == 5) {
            Emu.press(Emu.RIGHT_SOFT);
            Emu.waitFor(() -> Game.stateId == 1, 5000);
        } else if (Game.stateId != 1) {
            WorldEmu.startLevel(0);
        }
        if (!Game.inMenu) {
            Emu.press(Emu.RIGHT_SOFT);
            Emu.waitFor(() -> Game.inMenu, 5000);
        }
        // Each right soft steps back one submenu until the main list, state 0, is showing.
        while (Game.menu.state != 0) {
            Emu.press(Emu.RIGHT_SOFT);
        }
    }

    /** Red pixels of the underline under the row of the main menu. */
    static int underline(int row) throws Exception {
        // Counts pure red pixels in a 120-wide, 3-high strip; rows sit 20 apart from y 126, so row
        // 4 is checked at y 206 to 209.
        return Emu.count(Emu.screen(), 60, 126 + 20 * row, 180, 129 + 20 * row, c -> c == 0xFF0000);
    }

    /** The title prompt blinks, and 5 turns levelIndex -1 into 0 and loads that level. */
    @Test
    public void a_titlePromptBlinksAndFiveLoadsTheFirstLevel() throws Exception {
        Emu.toTitle();
        assertEquals(-1, Game.levelIndex);
        int[] seen = new int[2];
        // Samples blinkState and waits until both values have been seen more than three times
        // each.
        Emu.waitFor(() -> {
            seen[Game.menu.blinkState ? 1 : 0]++;
            return seen[0] > 3 && seen[1] > 3;
        }, 3000);
        // The same blink in pixels: text appears in the band from y 280 to 320, then clears.
        Emu.waitFor(() -> Emu.count(Emu.screen(), 0, 280, 240, 320, Emu.TEXT) > 30, 2000);
        Emu.waitFor(() -> Emu.count(Emu.screen(), 0, 280, 240, 320, Emu.TEXT) == 0, 2000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 20000);
        assertEquals(0, Game.levelIndex);
        assertTrue(Game.level.mapWidth > 0);
    }

    @Test
    public void b_keysMoveWrapAndRightSoftResumes() throws Exception {
        openMenu();
        assertEquals(0, Game.menu.selectedIndex);
        // Gives the menu time to redraw before the screen is read.
        Thread.sleep(200);
        assertTrue(underline(0) > 20);
        Emu.press(Emu.UP);
        // Up from the first of five rows wraps to row 4.
        assertEquals(4, Game.menu.selectedIndex);
        Thread.sleep(200);
        assertTrue(underline(4) > 20);
        assertEquals(0, underline(0));
        Emu.press(Emu.DOWN);
        // From row 4, the first down wraps to 0 and the second moves to 1.
        Emu.press(Emu.DOWN);
        assertEquals(1, Game.menu.selectedIndex);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Game.inMenu, 2000);
        assertEquals(1, Game.stateId);
    }

    @Test
    public void c_recordsShowBestScoresOrTheNoRecordsText() throws Exception {
        openMenu();
        Emu.press(Emu.FIRE);
        // Fire on row 0 opens page state 4 with pendingState 2; rows 2 and 3 later give
        // pendingState 0 and 1.
        assertEquals(4, Game.menu.state);
        assertEquals(2, Game.menu.pendingState);
        Thread.sleep(200);
        // With no best score set, the middle band carries the no-records text.
        assertTrue(Emu.count(Emu.screen(), 60, 145, 180, 165, Emu.TEXT) > 30);
        Emu.press(Emu.RIGHT_SOFT);
        assertEquals(0, Game.menu.state);
        // a best score for level 1: its row (name, medal, score) instead of the text
        Game.bestScores[0] = 9100;
        Emu.press(Emu.FIRE);
        Thread.sleep(200);
        BufferedImage img = Emu.screen();
        assertTrue(Emu.count(img, 0, 95, 100, 120, Emu.TEXT) > 30);
        assertTrue(Emu.count(img, 190, 95, 240, 120, Emu.TEXT) > 30);
        assertEquals(0, Emu.count(img, 60, 145, 180, 165, Emu.TEXT));
        Emu.press(Emu.RIGHT_SOFT);
        // Back to -1, the value this test treats as having no record.
        Game.bestScores[0] = -1;
    }

    @Test
    public void d_optionsToggleAndLabelsFollow() throws Exception {
        openMenu();
        // Row 1 is the options list; left soft opens it as state 1.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT_SOFT);
        assertEquals(1, Game.menu.state);
        // Current values are read first, since earlier tests may have left any of them on or off.
        boolean sound = Game.soundOn, second = Game.vibrationOn, third = Game.hintsOn;
        // Fire on rows 0, 1 and 2 in turn flips one setting each.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(!sound, Game.soundOn);
        assertEquals(!second, Game.vibrationOn);
        assertEquals(!third, Game.hintsOn);
        assertEquals(Game.soundOn ? 47 : 48, Game.menu.menuItems[1][0]);
        assertEquals(Game.vibrationOn ? 49 : 50, Game.menu.menuItems[1][1]);
        assertEquals(Game.hintsOn ? 51 : 52, Game.menu.menuItems[1][2]);
        Emu.press(Emu.RIGHT_SOFT);
        assertEquals(0, Game.menu.state);
    }

    @Test
    public void e_aboutAndHelpTurnPages() throws Exception {
        for (int item = 2; item <= 3; item++) {
            openMenu();
            while (Game.menu.selectedIndex != item) {
                Emu.press(Emu.DOWN);
            }
            Emu.press(Emu.FIRE);
            assertEquals(4, Game.menu.state);
            assertEquals(item - 2, Game.menu.pendingState);
            Thread.sleep(200);
            // lastPage above 0 means at least two pages, so the page turns below have somewhere to
            // go.
            assertTrue(Game.hud.lastPage > 0);
            BufferedImage first = Emu.screen();
            Emu.press(Emu.FIRE);
            // Fire turns one page forward; down also does, capped at lastPage, so with two pages
            // it stays on 1.
            assertEquals(1, Game.menu.scrollPos);
            Emu.press(Emu.DOWN);
            assertEquals(Math.min(2, Game.hud.lastPage), Game.menu.scrollPos);
            while (Game.menu.scrollPos < Game.hud.lastPage) {
                Emu.press(Emu.DOWN);
            }
            Thread.sleep(200);
            // the first page has the next-page arrow (left), the last the previous-page one (right)
            BufferedImage last = Emu.screen();
            assertFalse(java.util.Arrays.equals(first.getRGB(97, 249, 18, 16, null, 0, 18), last.getRGB(97, 249, 18, 16, null, 0, 18)));
            assertFalse(java.util.Arrays.equals(first.getRGB(125, 249, 18, 16, null, 0, 18), last.getRGB(125, 249, 18, 16, null, 0, 18)));
            // lastPage + 1 presses: one more than needed, checking that the first page holds at 0.
            for (int page = Game.hud.lastPage; page >= 0; page--) {
                Emu.press(Emu.UP); // 2 goes back, and stays on the first page
            }
            assertEquals(0, Game.menu.scrollPos);
            Emu.press(Emu.RIGHT_SOFT);
            assertEquals(0, Game.menu.state);
        }
    }

    @Test
    public void f_exitAsksStartingOnNoAndYesEndsTheMidlet() throws Exception {
        openMenu();
        // Row 4 is exit; its question, state 3, starts on row 1, so the next fire answers no and
        // returns to state 0.
        while (Game.menu.selectedIndex != 4) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals(3, Game.menu.state);
        assertEquals(1, Game.menu.selectedIndex);
        Emu.press(Emu.FIRE);
        assertEquals(0, Game.menu.state);
        Emu.press(Emu.FIRE);
        // Up moves the reopened question from row 1 to row 0, the yes answer, which ends the
        // MIDlet.
        Emu.press(Emu.UP);
        Emu.down(Emu.FIRE);
        Emu.assertExited();
        assertFalse(EA_MoHA_MIDlet.instance.isReady());
    }
}
