/*
 * Checks what pausing does in two places by hiding the display and showing it again. On the title
 * screen, the pause screen draws its two labels and stays open after showNotify. Fire and key -5
 * leave it in state 4, still paused, and only right soft resumes. In free play, hiding sets both
 * paused and inMenu. While paused, the menu ignores DOWN; once showing resumes play, the menu
 * moves its selection and stays open until right soft closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** hideNotify pauses, showNotify resumes play by itself; the pause screen takes only RS. */
public class PauseTest {

    @Test
    public void hidingPausesAndOnlyRightSoftOrShowingResumes() throws Exception {
        Emu.toTitle();
        // on the title: the pause screen, which ignores 5 and stays after showNotify
        Emu.show(Emu.hide());
        Emu.waitFor(() -> Game.paused, 2000);
        Thread.sleep(200);
        BufferedImage img = Emu.screen();
        // The counts need more than 20 pixels of the TEXT colour in each band: a 240 by 30 strip
        // across the screen, and the bottom-right corner, which TouchTest taps as right soft.
        assertTrue(Emu.count(img, 0, 140, 240, 170, Emu.TEXT) > 20); // 暂停
        assertTrue(Emu.count(img, 180, 290, 240, 320, Emu.TEXT) > 20); // 返回
        Emu.press(Emu.FIRE);
        Emu.press(-5);
        assertEquals(4, Game.stateId);
        assertTrue(Game.paused);
        Emu.press(Emu.RIGHT_SOFT);
        assertFalse(Game.paused);
        Emu.press(-5); // select starts the game as 5 does
        Emu.waitFor(() -> Game.stateId == 5, 20000);
        // In the briefing (state 5), right soft goes straight to play (state 1).
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Game.stateId == 1, 5000);

        // in free play: hiding pauses and opens the menu; showing resumes, the menu stays open
        Displayable canvas = Emu.hide();
        Emu.waitFor(() -> Game.paused, 2000);
        assertTrue(Game.inMenu);
        Emu.press(Emu.DOWN);
        assertEquals(0, Game.menu.selectedIndex);
        Emu.show(canvas);
        Emu.waitFor(() -> !Game.paused, 2000);
        assertTrue(Game.inMenu);
        Emu.press(Emu.DOWN);
        assertEquals(1, Game.menu.selectedIndex);
        Emu.press(Emu.RIGHT_SOFT);
        assertFalse(Game.inMenu);
    }
}
