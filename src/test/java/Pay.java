import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import billing.sms.core.BillingMIDlet;

/** Test steps around the billing stand-in's purchase prompt. */
final class Pay {
    private Pay() {
    }

    /** From the title: 5 opens the briefing and RS starts play. */
    static void toPlay() throws Exception {
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 30000);
        Emu.press(Emu.RIGHT_SOFT);
        Emu.waitFor(() -> Game.stateId == 1 && shown() == EA_MoHA_MIDlet.canvas, 10000);
    }

    static Object shown() {
        return EA_MoHA_MIDlet.display.getCurrent();
    }

    /** Waits for the purchase prompt and returns the text it shows. */
    static String prompt() throws Exception {
        Emu.waitFor(() -> shown() instanceof Form, 10000);
        return ((StringItem) ((Form) shown()).get(0)).getText();
    }

    /** Confirms the prompt; the stand-in answers paid only when the test says so. */
    static void confirm(boolean paid) throws Exception {
        BillingMIDlet.answerPaid(paid);
        Emu.onDisplay(() -> EA_MoHA_MIDlet.instance.commandAction(EA_MoHA_MIDlet.instance.confirm, EA_MoHA_MIDlet.display.getCurrent()));
    }

    /** Holds 6 until the checkpoint's trial-end prompt comes up and returns its text. */
    static String walkToCheckpoint() throws Exception {
        Emu.down(Emu.RIGHT);
        try {
            return prompt();
        } finally {
            Emu.up(Emu.RIGHT);
        }
    }

    /**
     * Walks on past the checkpoint and waits, short of the first enemy's beat (l0: from x 336),
     * until the enemy turns back and kills the player.
     */
    static void walkToDeath() throws Exception {
        // A prompt that came up while 6 was held took its release, so 6 is let go first.
        Emu.up(Emu.RIGHT);
        Emu.down(Emu.RIGHT);
        try {
            Emu.waitFor(() -> Game.level.player.posX >= 250, 20000);
        } finally {
            Emu.up(Emu.RIGHT);
        }
        Emu.waitFor(() -> Game.level.player.status == 13, 40000);
    }
}
