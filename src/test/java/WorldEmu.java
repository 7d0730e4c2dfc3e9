import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import billing.sms.core.BillingMIDlet;

/**
 * Test helper for the world tests: starts a level from the title screen, walks the player and
 * answers the trial-end purchase as paid.
 */
final class WorldEmu {
    private WorldEmu() {
    }

    static Player2 player() {
        return Game.level.player;
    }

    static GroupEntry entry(int layer, int index) {
        return Game.level.layers[layer][index];
    }

    /** From the title: level n (as the game's level list sets it), briefing skipped with right soft. */
    static void startLevel(int n) throws Exception {
        Emu.toTitle();
        Game.levelIndex = n;
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 20000);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Game.stateId == 1 && player().status == 0, 10000);
    }

    /** Holds a key until the check passes. */
    static void holdUntil(int key, Emu.Check check, long millis) throws Exception {
        Emu.down(key);
        try {
            Emu.waitFor(check, millis);
        } finally {
            Emu.up(key);
        }
    }

    /** Holds 6 or 4 until the player's x passes x. */
    static void walkTo(int x) throws Exception {
        boolean right = player().posX < x;
        holdUntil(right ? Emu.RIGHT : Emu.LEFT, () -> right ? player().posX >= x : player().posX <= x, 20000);
        Thread.sleep(100);
    }

    /** The active message, prompt or popup of the given Effect kind, or null. */
    static Effect effect(int kind) {
        for (Effect e : Game.level.animators) {
            if (e.active && e.kind == kind) {
                return e;
            }
        }
        return null;
    }

    /** Whether a message (Effect kind 2) with the given string id is showing. */
    static boolean message(int id) {
        for (Effect e : Game.level.animators) {
            if (e.active && e.kind == 2 && e.value == id) {
                return true;
            }
        }
        return false;
    }

    /** The trial-end prompt of the first checkpoint: answered paid, then play resumes. */
    static void payTrial() throws Exception {
        Emu.waitFor(() -> EA_MoHA_MIDlet.display.getCurrent() instanceof Form, 10000);
        BillingMIDlet.answerPaid(true);
        Emu.onDisplay(() -> {
            Displayable d = EA_MoHA_MIDlet.display.getCurrent();
            EA_MoHA_MIDlet.instance.commandAction(EA_MoHA_MIDlet.instance.confirm, d);
        });
        Emu.waitFor(() -> EA_MoHA_MIDlet.display.getCurrent() == EA_MoHA_MIDlet.canvas, 10000);
        // Keys released while the prompt was up never reached the canvas.
        for (int key : new int[] {Emu.RIGHT, Emu.LEFT, Emu.UP, Emu.DOWN, Emu.FIRE}) {
            Emu.up(key);
        }
        Thread.sleep(300);
        if (Game.inMenu) {
            Emu.press(Emu.RIGHT_SOFT);
        }
        Emu.waitFor(() -> !Game.inMenu && !Game.paused, 5000);
    }

    /** Walks right into the level's first checkpoint and pays the trial end. */
    static void passCheckpoint() throws Exception {
        holdUntil(Emu.RIGHT, () -> Game.gameState.active, 10000);
        payTrial();
    }
}
