/*
 * Walks level 1 to the low duct and checks that walking stops short of it, that 8 starts a crawl
 * (status 4), that 2 under the duct keeps the crawl, and that 2 past its end stands up again at y
 * 255.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Under a low duct the player cannot walk or stand, only crawl (8, then 6). */
public class CrawlTest {
    @Test
    public void crawlsThroughTheDuct() throws Exception {
        WorldEmu.startLevel(1);
        Player2 p = WorldEmu.player();
        WorldEmu.walkTo(110);
        WorldEmu.holdUntil(Emu.UP, () -> p.status == 0 && p.posY == 255, 6000);
        // Three seconds of right while standing must not get the player to x 260.
        Emu.hold(Emu.RIGHT, 3000);
        assertTrue(p.posX < 260);
        Emu.press(Emu.DOWN);
        Emu.waitFor(() -> p.status == 4, 2000);
        WorldEmu.walkTo(300);
        Emu.press(Emu.UP);
        // Standing up under the duct is refused, so the status is still 4.
        assertEquals(4, p.status);
        WorldEmu.walkTo(350);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.status == 0, 2000);
        assertEquals(255, p.posY);
    }
}
