import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * J10: RecordStore "mohadata240": defaults on a first start, rewritten at each level start, read
 * back after the MIDlet is closed and started again.
 */
public class SaveTest {

    /**
     * Starts the MIDlet again as a phone does after it was closed: in a fresh VM. The game keeps
     * its state in statics, so its classes (target/classes) are loaded anew by a class loader of
     * their own, which gives them the statics of a fresh VM; MicroEmulator and the MIDP classes
     * stay, and so does the in-memory RecordStore. MicroEmulator starts the new MIDlet class the
     * way its launcher starts one (Common.startMidlet). The game's classes of this start are
     * returned; read their statics with stat().
     */
    static ClassLoader startAgain() throws Exception {
        URL classes = new File("target/classes").toURI().toURL();
        ClassLoader loader = new URLClassLoader(new URL[] {classes}, Emu.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && new File("target/classes/" + name.replace('.', '/') + ".class").exists()) {
                    c = findClass(name);
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
        Class<?> midlet = loader.loadClass("EA_MoHA_MIDlet");
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(common.get(null), midlet, MIDletBridge.getMIDletAccess());
        Emu.waitFor(() -> stat(loader, "EA_MoHA_MIDlet", "canvas") != null, 20000);
        return loader;
    }

    /** A static field of a game class loaded by the given loader. */
    static Object stat(ClassLoader loader, String cls, String field) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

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
        long best = Game.levelTimes[0];
        Thread.sleep(1100);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 20000); // level 1 starts: the record is rewritten
        data = record();
        assertArrayEquals(new byte[] {0, 0, 1, 0, 2}, new byte[] {data[4], data[5], data[6], data[7], data[8]});

        // close the MIDlet through the menu's Exit, then start it again
        MenuTest.openMenu();
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.down(Emu.FIRE);
        Emu.waitDestroyed();
        ClassLoader vm = startAgain();
        Emu.waitFor(() -> (int) stat(vm, "Game", "stateId") == 4, 60000);
        assertEquals(false, stat(vm, "Game", "soundOn"));
        assertEquals(true, stat(vm, "Game", "savedFlagElse"));
        assertEquals(false, stat(vm, "Game", "savedFlagQ"));
        assertEquals(2, stat(vm, "Game", "savedCounter"));
        assertArrayEquals(new long[] {best, -1, -1, -1, -1, -1}, (long[]) stat(vm, "Game", "levelTimes"));
        assertEquals(true, stat(vm, "EA_MoHA_MIDlet", "trialMode"));
        Object menu = stat(vm, "Game", "menu");
        java.lang.reflect.Field items = menu.getClass().getDeclaredField("menuItems");
        items.setAccessible(true);
        assertArrayEquals(new int[] {48, 49, 52, 0, 0, 0, 0}, ((int[][]) items.get(menu))[1]);
    }
}
