/*
 * Taps screen points through Emu.tap and checks that they cause the same state changes as the
 * keys. Right soft is at 210, 305, # at 60, 305, left soft at 30, 305 and the left button at 20,
 * 305. The test covers the pause screen, the briefing, the scope and weapon switch in play, and
 * the menu's rows, page arrows and confirm question, ending with the menu closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Taps on pointerPressed's zones act as the keys they stand for. */
public class TouchTest {

    @Test
    public void tapsActAsTheirKeys() throws Exception {
        WorldEmu.toBriefing(0);
        // the pause screen's return label resumes
        Emu.show(Emu.hide());
        Emu.waitFor(() -> Game.paused, 2000);
        Emu.tap(210, 305);
        assertFalse(Game.paused);
        assertEquals(5, Game.stateId);
        Emu.tap(210, 305); // briefing: right soft starts play
        Emu.waitFor(() -> Game.stateId == 1, 5000);

        // play: # and the left button (0 in sniper mode, * otherwise)
        Emu.tap(60, 305);
        Emu.waitFor(() -> Game.level.player.status == 19, 2000);
        Emu.waitFor(() -> Game.playerController.mode == 0, 6000);
        Emu.tap(20, 305);
        Emu.waitFor(() -> Game.playerController.mode == 2, 2000);
        Emu.tap(60, 305);
        Emu.waitFor(() -> Game.level.player.status != 19, 2000);
        // Three rifle rounds give the left button a loaded slot to switch to outside the scope.
        Game.level.player.ammo[2] = 3;
        int weapon = Game.level.player.weaponIndex;
        Emu.tap(20, 305);
        Emu.waitFor(() -> Game.level.player.weaponIndex != weapon, 2000);

        // right soft opens the menu; rows, left soft, page arrows
        Emu.tap(210, 305);
        Emu.waitFor(() -> Game.inMenu, 2000);
        for (int item = 2; item <= 3; item++) {
            // Menu rows are 20 px apart from y 107, so item 2 is tapped at 147 and item 3 at 167.
            Emu.tap(120, 107 + 20 * item);
            assertEquals(item, Game.menu.selectedIndex);
            Emu.tap(30, 305);
            assertEquals(4, Game.menu.state);
            // Left soft on item 2 opens state 4 with pendingState 0; on item 3 it opens state 4
            // with pendingState 1.
            assertEquals(item - 2, Game.menu.pendingState);
            Emu.tap(107, 250);
            assertEquals(1, Game.menu.scrollPos);
            Emu.tap(135, 250);
            assertEquals(0, Game.menu.scrollPos);
            Emu.tap(210, 305);
            assertEquals(0, Game.menu.state);
        }
        Emu.tap(120, 107 + 20 * 4);
        Emu.tap(30, 305);
        assertEquals(3, Game.menu.state);
        // Row 4 leads to state 3, a question whose No sits at y 204; confirming No returns to
        // state 0.
        Emu.tap(120, 204); // No
        Emu.tap(30, 305);
        assertEquals(0, Game.menu.state);
        Emu.tap(210, 305);
        Emu.waitFor(() -> !Game.inMenu, 2000);
    }
}
