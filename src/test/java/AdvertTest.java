/*
 * Plays level 0 in the emulator and checks the scrolling advert line by reading the emulated
 * screen. advertPixels() counts warm-yellow pixels in a strip one font line high just above the 28
 * px bottom bar. The test follows the line from the trial, through the checkpoint purchase and a
 * pay prompt, to the retry screen. EA_MoHA_MIDlet.textX is read alongside the pixels to show
 * whether the text moves or stands still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class AdvertTest {

    /** Pixels of the advert's warm yellow in its strip just above the bottom bar. */
    static int advertPixels() {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // The strip runs from fontHeight + 2 px above the bottom bar down to the bar.
        int top = Game.screenHeight - 28 - EA_MoHA_MIDlet.fontHeight - 2;
        int n = 0;
        for (int y = top; y < Game.screenHeight - 28; y++) {
            for (int x = 0; x < 240; x++) {
                int c = screen.getRGB(x, y);
                // A pixel counts when its red channel exceeds its blue by more than 30.
                if (((c >> 16) & 255) - (c & 255) > 30) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * The advert never shows in the trial. In the full version, bought through the checkpoint
     * prompt, it scrolls left along the bottom of the play screen, stands still while a prompt
     * hides the game, and never shows on the retry screen.
     */
    @Test
    public void advertScrollsOnlyInTheFullVersion() throws Exception {
        WorldEmu.startLevel(0);
        Thread.sleep(1000);
        // textX still equals the 240 px screen width, so the text has not started to scroll.
        assertEquals(240, EA_MoHA_MIDlet.textX);
        assertEquals(0, advertPixels());

        WorldEmu.passCheckpoint();
        Emu.waitFor(() -> advertPixels() > 0, 5000);
        // The position is taken once the advert is visible, and it must then fall by more than 10
        // px to show it scrolls left.
        int x = EA_MoHA_MIDlet.textX;
        Emu.waitFor(() -> EA_MoHA_MIDlet.textX < x - 10, 5000);

        Emu.press(Emu.NINE);
        Pay.prompt();
        // While the prompt pauses the game, textX must stay where it was.
        int held = EA_MoHA_MIDlet.textX;
        Thread.sleep(500);
        assertEquals(held, EA_MoHA_MIDlet.textX);
        assertTrue(Game.paused);
        Pay.confirm(false);
        Emu.waitFor(() -> EA_MoHA_MIDlet.textX < held, 5000);

        // RS closes the menu the prompt opened; a hazard kills the player: the retry screen.
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Game.inMenu, 2000);
        Emu.onDisplay(() -> WorldEmu.player().hurt(4));
        Emu.waitFor(() -> Game.stateId == 8, 20000);
        // A call hides the retry screen; back from the pause screen (RS), it is drawn again, world
        // and all, without the advert.
        Emu.show(Emu.hide());
        assertTrue(Game.paused);
        Emu.press(Emu.RIGHT_SOFT);
        // Waits until the redraw requested by the return has been done before the strip is
        // counted.
        Emu.waitFor(() -> !Game.repaintRequested, 5000);
        Thread.sleep(100);
        assertEquals(0, advertPixels());
    }
}
