/*
 * Reads the single record of the store and checks its bytes against the game's settings across a
 * first start, a level change and a restart. record opens the existing store, expects exactly one
 * record of 2777 bytes and closes the store before returning, so each call sees what was last
 * written. The test switches options through MenuTest's menu and forces the exit by setting player
 * status 21. After the restart it compares the loaded fields with what it saw before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * RecordStore "mohadata240": defaults on a first start, rewritten at each level start, read
 * back after the MIDlet is closed and started again.
 */
public class SaveTest {

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("mohadata240", false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(2777, data.length);
        return data;
    }

    @Test
    public void progressAndOptionsSurviveARestart() throws Exception {
        Emu.toTitle();
        byte[] data = record();
        assertEquals(0, data[0]); // trial
        // Bytes 4 to 8 go from 0 1 1 1 1 to 0 0 1 0 2 after sound and the third option are
        // switched off and level 1 is unlocked. After the restart, soundOn and hintsOn are false
        // and unlockedLevels is 2.
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1}, new byte[] {data[4], data[5], data[6], data[7], data[8]});
        assertEquals(-1, data[829]);

        // level 0: switch sound and the third option off, then reach the exit
        MenuTest.openMenu();
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> !Game.inMenu, 2000);
        Emu.onDisplay(() -> Game.level.player.status = 21);
        Emu.waitFor(() -> Game.stateId == 6, 2000);
        long best = Game.bestScores[0];
        // Waiting past a second lets the result screen accept the key.
        Thread.sleep(1100);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 20000); // level 1 starts: the record is rewritten
        data = record();
        assertArrayEquals(new byte[] {0, 0, 1, 0, 2}, new byte[] {data[4], data[5], data[6], data[7], data[8]});

        // close the MIDlet and start it again
        Emu.restart();
        assertEquals(false, Game.soundOn);
        assertEquals(true, Game.vibrationOn);
        assertEquals(false, Game.hintsOn);
        assertEquals(2, Game.unlockedLevels);
        // Only level 0 has a best score; the other five stay at -1.
        assertArrayEquals(new long[] {best, -1, -1, -1, -1, -1}, Game.bestScores);
        assertEquals(true, EA_MoHA_MIDlet.trialMode);
        assertArrayEquals(new int[] {48, 49, 52, 0, 0, 0, 0}, Game.menu.menuItems[1]);
    }
}
