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

    /** The level's first guard (layer 1). */
    static Walker guard() {
        // The cast assumes layer 1 starts with a Walker; any other entry at that place throws
        // ClassCastException.
        return (Walker) entry(1, 0);
    }

    /** From the title: level n (as the game's level list sets it), up to its briefing. */
    static void toBriefing(int n) throws Exception {
        Emu.toTitle();
        // This is set before FIRE, so it is already in place when the title starts a level.
        Game.levelIndex = n;
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 30000);
    }

    /** From the title: level n, briefing skipped with right soft. */
    static void startLevel(int n) throws Exception {
        toBriefing(n);
        Emu.press(Emu.RIGHT_SOFT);
        // All three must hold: the play state, player status 0, and the canvas current, meaning no
        // purchase prompt is covering it.
        Emu.waitFor(() -> Game.stateId == 1 && player().status == 0 && Pay.shown() == EA_MoHA_MIDlet.canvas, 10000);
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
        // The direction is fixed once, from the start position. For a player at 40 and x 100, 6 is
        // held until posX reaches 100. A target equal to the start holds 4 and passes at once.
        boolean right = player().posX < x;
        holdUntil(right ? Emu.RIGHT : Emu.LEFT, () -> right ? player().posX >= x : player().posX <= x, 20000);
        Thread.sleep(100);
    }

    /** Holds 6 until the player is less than the distance behind the first guard. */
    static void walkUpToGuard(int distance) throws Exception {
        // A player already past the guard gives a negative gap, which passes at once without
        // walking.
        holdUntil(Emu.RIGHT, () -> guard().posX - player().posX < distance, 20000);
    }

    /** Walks up right behind the first guard, takes him down with 5 and stands again. */
    static void takeDownGuard() throws Exception {
        Player2 p = player();
        Walker w = guard();
        walkUpToGuard(24);
        // FIRE is held for at most a second, until the guard and the player both show the statuses
        // the takedown starts with; the next wait allows three seconds for the following pair.
        holdUntil(Emu.FIRE, () -> w.status == 4 && p.status == 14, 1000);
        Emu.waitFor(() -> w.status == 7 && p.status == 0, 3000);
    }

    /** The active message, prompt or popup of the given Effect kind, or null. */
    static Effect effect(int kind) {
        // Returns the first active match in the animators' order, so a second active effect of the
        // same kind is never seen.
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

    /** A purchase prompt (the trial end, the machine gun, the revive): answered paid, then play resumes. */
    static void payTrial() throws Exception {
        Pay.prompt();
        Pay.confirm(true);
        // Keys released while the prompt was up never reached the canvas.
        for (int key : new int[] {Emu.RIGHT, Emu.LEFT, Emu.UP, Emu.DOWN, Emu.FIRE}) {
            Emu.up(key);
        }
        // The pause lets the menu opened by the hidden canvas appear before inMenu is read; read
        // too early, RS would be skipped.
        Thread.sleep(300);
        // The prompt hid the canvas, which opened the in-game menu: RS resumes play.
        if (Game.inMenu) {
            Emu.press(Emu.RIGHT_SOFT);
        }
        Emu.waitFor(() -> !Game.inMenu && !Game.paused, 5000);
    }

    /** Walks right into the level's first checkpoint and pays the trial end. */
    static void passCheckpoint() throws Exception {
        Pay.walkToCheckpoint();
        payTrial();
    }
}
