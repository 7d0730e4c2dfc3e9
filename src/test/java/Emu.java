import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

import billing.sms.core.BillingMIDlet;

/**
 * Test helper: starts the real MIDlet in MicroEmulator (headless, one per JVM) and drives keys
 * into the current displayable on the display thread.
 */
final class Emu {
    static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42, POUND = 35, ZERO = 48, NINE = 57;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emu() {
    }

    private static boolean started;

    static void start() throws Exception {
        // EA_MoHA_MIDlet's statics need the emulated device, so the class is touched only after
        // the emulator is up.
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "EA_MoHA_MIDlet"});
        }
        waitFor(() -> EA_MoHA_MIDlet.canvas != null, 20000);
    }

    /** Starts the game and waits for the title screen. */
    static void toTitle() throws Exception {
        start();
        waitFor(() -> Game.stateId == 4, 60000);
    }

    /** From a fresh start: title, 5, then right soft skips the briefing; returns the player in play. */
    static Player2 toPlay() throws Exception {
        toTitle();
        press(FIRE);
        waitFor(() -> Game.stateId == 5, 20000);
        press(RIGHT_SOFT);
        waitFor(() -> Game.stateId == 1, 20000);
        return Game.level.player;
    }

    /**
     * Answers the purchase prompt on screen paid (the test-only call, then its confirm command).
     * The prompt took the key releases and opened the menu: the keys are let go on the canvas and
     * right soft resumes play.
     */
    static void pay() throws Exception {
        waitFor(() -> EA_MoHA_MIDlet.display.getCurrent() instanceof Form, 10000);
        BillingMIDlet.answerPaid(true);
        onDisplay(() -> EA_MoHA_MIDlet.instance.commandAction(EA_MoHA_MIDlet.instance.confirm, EA_MoHA_MIDlet.display.getCurrent()));
        waitFor(() -> EA_MoHA_MIDlet.display.getCurrent() == EA_MoHA_MIDlet.canvas && Game.inMenu, 10000);
        for (int key : new int[] {RIGHT, LEFT, UP, DOWN, FIRE, LEFT_SOFT}) {
            up(key);
        }
        press(RIGHT_SOFT);
        waitFor(() -> !Game.inMenu && !Game.paused, 5000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms, stateId " + Game.stateId);
            }
            Thread.sleep(20);
        }
    }

    static void onDisplay(Runnable r) throws Exception {
        final Object done = new Object();
        final boolean[] ran = {false};
        Display.getDisplay(EA_MoHA_MIDlet.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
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
        Thread.sleep(120);
        up(keyCode);
        Thread.sleep(120);
    }

    static void hold(int keyCode, long millis) throws Exception {
        down(keyCode);
        Thread.sleep(millis);
        up(keyCode);
    }
}
