/*
 * Runs the real game in MicroEmulator for the JUnit tests. start() boots the emulator headless
 * once per JVM with the MIDlet on the system class loader, so tests read and set the game's
 * statics directly. Every input goes through onDisplay(), which queues the call on the MIDlet's
 * display thread with callSerially and waits for it, so keys, taps and screen switches run where
 * the game's own handlers run. waitFor() polls a condition against a deadline, the way tests wait
 * for later frames. restart() chains destroyApp, waitDestroyed(), freshStatics() and a new
 * initMIDlet to imitate a relaunch while the in-memory record store stays.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Test helper: starts the real MIDlet in MicroEmulator (headless, one per JVM) and drives keys
 * into the current displayable on the display thread.
 */
final class Emu {
    /**
     * The digit keys use the MIDP KEY_NUM codes, which are the character codes of '0'..'9', '*'
     * and '#'.
     */
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, POUND = 35, ZERO = 48, NINE = 57;
    /**
     * The soft keys use the negative device key codes the emulator passes to the canvas.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emu() {
    }

    /**
     * Set once the emulator has been launched; later calls, as from restart(), only wait for the
     * new canvas.
     */
    private static boolean started;

    static void start() throws Exception {
        // EA_MoHA_MIDlet's statics need the emulated device, so the class is touched only after
        // the emulator is up.
        if (!started) {
            started = true;
            // With the system class loader the MIDlet shares its classes with the tests; the
            // memory record store keeps saves only for the life of the JVM.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "EA_MoHA_MIDlet"});
        }
        waitFor(() -> EA_MoHA_MIDlet.canvas != null, 20000);
        // The empty call still sets displayThread, which waitDestroyed() later watches.
        onDisplay(() -> { }); // notes this instance's display thread (waitDestroyed)
    }

    /**
     * Starts the MIDlet again as a phone does after it was closed, in a new VM: ends the running
     * instance (the phone's close calls destroyApp) unless it is closing itself (stateId 13:
     * quit, or an unpaid answer), waits until its game loop has ended, gives every static of the
     * game's classes (target/classes: the game and the stand-ins) the value a fresh VM gives it,
     * and has the emulator start a new instance. The emulator and its in-memory RecordStore stay.
     * Tests go on using the same classes, so Game.stateId and the helpers read the new start.
     * Waits for the title screen.
     */
    static void restart() throws Exception {
        // In state 13 the game is already closing itself, and a second destroyApp is not sent.
        if (Game.stateId != 13) {
            onDisplay(() -> EA_MoHA_MIDlet.instance.destroyApp(true));
        }
        waitDestroyed();
        freshStatics();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        toTitle();
    }

    /**
     * Loads the game's classes again in a throwaway class loader, which runs their static
     * initialisers as a fresh VM does, and copies the values onto the running classes.
     */
    private static void freshStatics() throws Exception {
        // The directory or jar that the game's classes were loaded from.
        Path dir = Paths.get(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ClassLoader system = Emu.class.getClassLoader();
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {dir.toUri().toURL()}, system) {
            // Child-first for classes found in that directory, so the fresh loader defines its own
            // copies instead of handing back the running ones from the parent. Classes it cannot
            // find, such as the JDK's and the emulator's, are left to the parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                        c = findClass(name);
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        }; Stream<Path> files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = dir.relativize(file).toString().replace(".class", "").replace(File.separatorChar, '.');
                // Initialising the copy runs its static initialisers, which produce the start-up
                // values.
                Class<?> copy = Class.forName(name, true, fresh);
                // The running class is looked up without running its initialiser again.
                for (Field f : Class.forName(name, false, system).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    Field g = copy.getDeclaredField(f.getName());
                    f.setAccessible(true);
                    g.setAccessible(true);
                    Object value = g.get(null);
                    if (Modifier.isFinal(f.getModifiers())) {
                        // a constant, or an array whose elements may have been changed
                        if (value != null && value.getClass().isArray()) {
                            // A final field cannot be reassigned, so the fresh elements are copied
                            // into the array the running class already holds.
                            System.arraycopy(value, 0, f.get(null), 0, Array.getLength(value));
                        }
                        continue;
                    }
                    // An array of a game class is made again, empty, with the running class.
                    if (value != null && value.getClass().getClassLoader() == fresh) {
                        value = Array.newInstance(f.getType().getComponentType(), Array.getLength(value));
                    }
                    // Other values (primitives, strings, nulls, arrays of outside types) are
                    // stored as they are.
                    f.set(null, value);
                }
            }
        }
    }

    /** Starts the game and waits for the title screen. */
    static void toTitle() throws Exception {
        start();
        waitFor(() -> Game.stateId == 4, 60000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms. An exception thrown by the check propagates at once, and the timeout
     * message includes the current stateId.
     */
    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms, stateId " + Game.stateId);
            }
            Thread.sleep(20);
        }
    }

    /** The thread of the MIDlet's display events, where run() and the key handlers run. */
    static volatile Thread displayThread;

    /**
     * The flag is an array so the lambda can set it. The wait ends after 5 s even if r never ran,
     * and an exception from r is thrown on the display thread, not here.
     */
    static void onDisplay(Runnable r) throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display.getDisplay(EA_MoHA_MIDlet.instance).callSerially(() -> {
            try {
                displayThread = Thread.currentThread();
                r.run();
            } finally {
                // In a finally block, so a failing r still releases the waiting caller.
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // Rechecks the flag, so a notify that comes before wait() or a spurious wake-up
            // neither loses the signal nor ends the wait too early.
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    static void down(int keyCode) throws Exception {
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode));
    }

    static void up(int keyCode) throws Exception {
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode));
    }

    /** Presses and releases a key, with a few frames in between. */
    static void press(int keyCode) throws Exception {
        down(keyCode);
        // The pauses let the game loop see the key down and then up on separate frames.
        Thread.sleep(120);
        up(keyCode);
        Thread.sleep(120);
    }

    /**
     * Unlike press(), nothing is waited for after the release.
     */
    static void hold(int keyCode, long millis) throws Exception {
        down(keyCode);
        Thread.sleep(millis);
        up(keyCode);
    }

    /**
     * Waits until MicroEmulator has destroyed the MIDlet (its launcher is current), then until the
     * display thread (which runs run()) has ended.
     */
    static void waitDestroyed() throws Exception {
        // Each wait gives up after 3 s and throws.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != EA_MoHA_MIDlet.instance, 3000);
        // the MIDlet's display thread ends once the destroyed MIDlet's event dispatcher is cancelled
        waitFor(() -> !displayThread.isAlive(), 3000);
    }

    /**
     * After an exit: waits until MicroEmulator has destroyed the MIDlet, then checks that
     * destroyApp shut the canvas down and that the game loop draws no more frames.
     */
    static void assertExited() throws Exception {
        waitDestroyed();
        org.junit.Assert.assertTrue(Game.shutdownRequested);
        // A frame counter that stays the same over 300 ms shows the loop has stopped.
        int frames = Game.frameCounter;
        Thread.sleep(300);
        org.junit.Assert.assertEquals(frames, Game.frameCounter);
    }

    interface Step {
        void run() throws Exception;
    }

    /** What is printed on System.err while the step runs. */
    static String errorsDuring(Step step) throws Exception {
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.err;
        // The stream flushes automatically, so output is in the buffer when the step returns.
        System.setErr(new java.io.PrintStream(err, true));
        try {
            step.run();
        } finally {
            // System.err is put back even when the step throws.
            System.setErr(old);
        }
        return err.toString();
    }

    /** Taps the touch screen at (x, y): pointer pressed, then released. */
    static void tap(int x, int y) throws Exception {
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y));
        Thread.sleep(120);
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y));
        Thread.sleep(120);
    }

    /**
     * Another screen takes the display, as an incoming call does on a phone: the device calls the
     * canvas's hideNotify. Returns the canvas for show().
     */
    static Displayable hide() throws Exception {
        Displayable canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Any other displayable works; a Form stands for the other screen.
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call")));
        return canvas;
    }

    /**
     * The canvas gets the display back: the device calls its showNotify. Display.setCurrent only
     * queues the switch, and the switch queues the hideNotify of the screen it replaces, so this
     * waits until the canvas is current again: by then the canvas's hideNotify of hide() has
     * run, and its showNotify too.
     */
    static void show(Displayable canvas) throws Exception {
        onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas));
        waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == canvas, 5000);
    }

    /** A copy of what the emulated screen shows now. */
    static java.awt.image.BufferedImage screen() throws Exception {
        // 240 × 320 matches the resizable device size given at start-up.
        java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Copying on the display thread keeps a frame from being drawn during the copy.
        onDisplay(() -> copy.getGraphics().drawImage(((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
                .getDevice().getDeviceDisplay().getDisplayImage()).getImage(), 0, 0, null));
        return copy;
    }

    /** Text colour (231, 211, 132), as the font's smoothing leaves it: bright and yellowish. */
    static final java.util.function.IntPredicate TEXT = c -> (c >> 16 & 0xFF) > 120 && (c & 0xFF) < (c >> 16 & 0xFF) - 40;

    /** How many pixels in the box have a colour that passes the test. */
    static int count(java.awt.image.BufferedImage img, int x0, int y0, int x1, int y1, java.util.function.IntPredicate rgb) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Alpha is masked off before the test; x1 and y1 are exclusive bounds.
                if (rgb.test(img.getRGB(x, y) & 0xFFFFFF)) {
                    n++;
                }
            }
        }
        return n;
    }
}
