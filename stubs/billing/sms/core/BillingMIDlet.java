/*
 * The setters keep the SMS target, and sendMessage records it with the body and puts a two-command
 * Form on the display. commandAction then queues the answer onto the display thread. The ready
 * flag, set by startApp and cleared by destroyApp, decides whether the not-paid path gives the
 * display back to the saved listener.
 */
package billing.sms.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's MIDlet superclass, which is not available. It holds only the
 * members the game calls. No message leaves the machine: sendMessage shows the purchase prompt on
 * the display, and whatever the player answers, the purchase is unpaid and the MIDlet's not-paid
 * callback handleKeyReleased() runs. Only a test's own call to answerPaid(true) makes a confirmed
 * prompt answer paid, through handleKey().
 * The carrier code is read from the system property "billing.carrier" (none set: null).
 */
public abstract class BillingMIDlet extends MIDlet implements CommandListener {

    public final Command confirm = new Command("OK", Command.OK, 1);
    public final Command cancel = new Command("Back", Command.BACK, 1);

    private static boolean paid = false;

    private boolean ready = false;
    private boolean testMode;
    private String port;
    private String smsTarget;
    private Displayable listener;
    /** The last message that a real SDK would have sent: address and body. */
    public String lastAddress;
    public String lastBody;

    /** Only tests call this: the next confirmed prompts answer paid. */
    public static void answerPaid(boolean value) {
        paid = value;
    }

    public String getCarrierCode() {
        return System.getProperty("billing.carrier");
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSmsTarget(String address, String extra) {
        smsTarget = address;
    }

    public boolean isReady() {
        return ready;
    }

    public void openConnection(String address, String extra) {
        smsTarget = address;
    }

    /**
     * Shows the prompt; the listener is shown again once the player has answered.
     */
    public void sendMessage(String prompt, Displayable listener, String body, int option, int retries) {
        this.listener = listener;
        lastAddress = smsTarget;
        lastBody = body;
        Form form = new Form("");
        form.append(prompt);
        form.addCommand(confirm);
        form.addCommand(cancel);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    /**
     * The answer reaches the MIDlet on the display's event thread, between two turns of the game
     * loop, whichever thread the command came from.
     */
    public void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(this).callSerially(() -> {
            if (command == confirm && paid) {
                handleKey(0);
            } else {
                handleKeyReleased();
            }
        });
    }

    /** Called when the purchase was paid. */
    public void handleKey(int keyCode) {
    }

    /**
     * Called when the purchase was not paid; the SDK's part is to give the display back, unless
     * the MIDlet has been destroyed meanwhile.
     */
    public void handleKeyReleased() {
        if (listener != null && ready) {
            Display.getDisplay(this).setCurrent(listener);
            listener = null;
        }
    }

    public void startApp() {
        ready = true;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        ready = false;
    }
}
