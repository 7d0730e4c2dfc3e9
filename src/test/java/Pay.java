/*
 * Wraps the purchase prompt for the billing tests. prompt waits for a Form to become current and
 * reads its first StringItem. confirm sets the answer BillingMIDlet will give, fires the MIDlet's
 * confirm command and waits for the canvas or state 13. walkToCheckpoint holds RIGHT until a
 * prompt appears. confirm acts on whatever is current, so prompt has to return first.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import billing.sms.core.BillingMIDlet;

/** Test steps around the billing stand-in's purchase prompt. */
final class Pay {
    private Pay() {
    }

    static Object shown() {
        return EA_MoHA_MIDlet.display.getCurrent();
    }

    /** Waits for the purchase prompt and returns the text it shows. */
    static String prompt() throws Exception {
        Emu.waitFor(() -> shown() instanceof Form, 10000);
        return ((StringItem) ((Form) shown()).get(0)).getText();
    }

    /**
     * Confirms the prompt; the stand-in answers paid only when the test says so. Waits until the
     * game has the display back, or has closed (stateId 13).
     */
    static void confirm(boolean paid) throws Exception {
        BillingMIDlet.answerPaid(paid);
        Emu.onDisplay(() -> EA_MoHA_MIDlet.instance.commandAction(EA_MoHA_MIDlet.instance.confirm, EA_MoHA_MIDlet.display.getCurrent()));
        Emu.waitFor(() -> shown() == EA_MoHA_MIDlet.canvas || Game.stateId == 13, 10000);
    }

    /** Holds 6 until the checkpoint's trial-end prompt comes up and returns its text. */
    static String walkToCheckpoint() throws Exception {
        Emu.down(Emu.RIGHT);
        try {
            return prompt();
        } finally {
            // Releasing RIGHT in finally keeps the key from staying held when prompt times out and
            // throws.
            Emu.up(Emu.RIGHT);
        }
    }
}
