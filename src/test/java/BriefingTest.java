/*
 * Drives the briefing screen of level 0 with keys and checks the page index and reveal state after
 * each one. A second part runs TextRenderer.wrapText() alone on a borrowed string to check how a
 * forced page break is counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BriefingTest {

    /** 5 ends the typewriter reveal, 8 turns the page, 2 goes back, right soft starts play. */
    @Test
    public void pagesForwardAndBackThenSkips() throws Exception {
        WorldEmu.toBriefing(0);
        assertTrue("the first briefing has two pages", Game.hud.lastPage >= 1);
        assertEquals(0, Game.briefingPage);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.hud.revealDone, 2000);
        assertEquals(0, Game.briefingPage);
        Emu.press(Emu.DOWN);
        Emu.waitFor(() -> Game.briefingPage == 1, 2000);
        Emu.waitFor(() -> Game.hud.revealDone, 5000);
        Emu.press(Emu.DOWN);
        Thread.sleep(200);
        // stateId 5 is the briefing; pressing 8 on the last page neither leaves it nor changes the
        // page.
        assertEquals("8 on the last page stays there", 5, Game.stateId);
        assertEquals(1, Game.briefingPage);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> Game.briefingPage == 0, 2000);
        Emu.press(Emu.RIGHT_SOFT);
        // stateId 1 is play.
        Emu.waitFor(() -> Game.stateId == 1, 2000);

        // A page that '^' opens counts its first line: with a 17 px pitch and 60 px pages,
        // "b|c|d" fills the second page and "e" opens a third.
        TextRenderer text = new TextRenderer();
        text.setStyle((byte) 0, 0);
        String saved = Game.strings[22];
        Game.strings[22] = "a^b|c|d|e";
        text.wrapText(22, 230, 60);
        // The string is put back before the assertion, so a failure leaves Game.strings unchanged.
        Game.strings[22] = saved;
        assertEquals(2, text.lastPage);
    }
}
