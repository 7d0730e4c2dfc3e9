/*
 * Connects an SMS billing base class to the game canvas and drives purchase prompts from key
 * input. The constructor reads the carrier code, picks a variant and configures the billing port
 * and SMS target. startApp then builds the single Game canvas and starts its thread. The two key
 * handlers branch on the shared static phase: depending on it they grant a weapon, leave trial
 * mode and save, or shut the MIDlet down. drawScrollingText reads trialMode and the Game state on
 * every frame to decide whether to draw the marquee.
 */
import billing.sms.core.BillingMIDlet;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class EA_MoHA_MIDlet extends BillingMIDlet {

    static EA_MoHA_MIDlet instance;

    static Game canvas = null;

    public static Display display;

    static String subscriberId;
    final String gatewayPort = ":5000";

    static final String smsPrimary = "sms://10660000";
    static final String smsSecondary = "sms://1066000001";
    static final String smsCodes[] = {"612345,", "312345,"};
    static int variant = 0;
    /**
     * Lets only the first startApp call do the setup, so a resume after pauseApp does not build a
     * second canvas or thread.
     */
    public static boolean startPending = true;

    static boolean trialMode = true;
    static boolean purchased = false;

    static boolean purchasePending = false;

    static String extraMessages[];

    static final String purchaseMessages[] = {
        "\u656c\u7231\u7684\u7528\u6237\uff0c\u672c\u6e38\u620f\u8bd5\u7528\u5df2\u7ecf\u7ed3\u675f\uff0c\u6309\u786e\u8ba4\u952e\u8d2d\u4e70\u6b63\u5f0f\u7248\uff0c\u6536\u8d393\u5143\uff0c\u6bcf\u6b211\u5143\u5171\u53d1\u90013\u6b21\u3002\u4e00\u6b21\u6027\u6536\u53d6\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",
        "\u6309\u786e\u8ba4\u952e\u53ef\u83b7\u5f97\u5a01\u529b\u5f3a\u5927\u7684\u51b2\u950b\u67aa\u4e00\u628a\uff0c\u672c\u6b21\u6536\u8d392\u5143\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",
        "\u6309\u786e\u8ba4\u53ef\u4f7f\u6218\u58eb\u590d\u6d3b\uff0c\u7ee7\u7eed\u6e38\u620f\uff01\u672c\u6b21\u6536\u8d392\u5143\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",
        "\u70b9\u51fb\u6b64\u5904\u8d2d\u4e70\u91cd\u578b\u6b66\u5668\u3002        ",
        "\u6309\u201c\uff19\u201d\u952e\u53ef\u590d\u6d3b\u3002",
        "\u656c\u7231\u7684\u7528\u6237\uff0c\u672c\u6e38\u620f\u8bd5\u7528\u5df2\u7ecf\u7ed3\u675f\uff0c\u6309\u786e\u8ba4\u952e\u8d2d\u4e70\u6b63\u5f0f\u7248\uff0c\u6536\u8d393\u5143\u3002\u4e00\u6b21\u6027\u6536\u53d6\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",
    };

    /**
     * Holds one of the STATE_ constants and selects the branch taken by handleKey and
     * handleKeyReleased.
     */
    static int phase = 0;
    static final int STATE_TRIAL = 0,
            STATE_PURCHASE = 1,
            STATE_FAILED = 2,
            STATE_EXIT = 3,
            STATE_RESUME = 4;

    /**
     * This is shared by every call to drawScrollingText, so the scroll position carries over
     * between frames.
     */
    static int textX = 240;

    EA_MoHA_MIDlet owner;

    /**
     * Face 0 and style 0 with size 8 select the system face, plain style and small size.
     */
    static Font font = Font.getFont(0, 0, 8);
    static int fontHeight = font.getHeight();

    public EA_MoHA_MIDlet() {
        subscriberId = getCarrierCode();
        if (subscriberId == null) {
            subscriberId = "";
        }
        // The region test runs on the raw code, before the ",1,000" suffix is added. Any code
        // containing "02" sets variant to 1.
        if (subscriberId.indexOf("02") >= 0) {
            variant = 1;
        } else {
            variant = 0;
        }
        subscriberId += ",1,000";
        setTestMode(false);
        setPort(gatewayPort);
        setSmsTarget(smsPrimary, null);

        System.gc();

        instance = this;
    }

    public void startApp() {
        if (!startPending) {
            return;
        }
        // The null check keeps a single Game instance alive even if startPending were set again.
        if (canvas == null) {
            super.startApp();

            display = Display.getDisplay(this);
            canvas = new Game();
            canvas.init(this);
            display.setCurrent(canvas);
            canvas.setCommandListener(null);
            // The canvas runs its own loop on this thread, so startApp returns right away.
            new Thread(canvas).start();
        }
        startPending = false;
    }

    public void pauseApp() {
        super.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);

        Display.getDisplay(this).setCurrent(null);
        canvas.shutdown();

        notifyDestroyed();
    }

    public void handleKey(int keyCode) {
        if (canvas == null) {
            return;
        }
        switch (phase) {
            case STATE_PURCHASE:
                // Gives the player 15 rounds in ammo slot 1 and switches to that weapon. The
                // background redraw flag makes the new weapon appear on screen.
                Game.level.player.ammo[1] = 15;
                Game.level.player.hasSecondaryWeapon = true;
                Game.level.needsBackgroundDraw = true;
                Game.level.player.weaponIndex = 1;
                break;
            case STATE_TRIAL:
                // Ending trial mode is written to save data straight away, so it persists across
                // restarts.
                trialMode = false;
                Game.writeSaveData();
                if (Game.level != null) {
                    Game.level.needsBackgroundDraw = true;
                }
                break;
            case STATE_FAILED:
                if (Game.level != null) {
                    Game.level.needsBackgroundDraw = true;
                }
                break;
            default:
                break;
        }

        super.handleKeyReleased();
    }

    public void handleKeyReleased() {
        if (canvas == null) {
            return;
        }
        switch (phase) {
            case STATE_PURCHASE:
                if (Game.level != null) {
                    Game.level.needsBackgroundDraw = true;
                }
                break;
            case STATE_TRIAL:
                // Puts trial mode back and clears purchased, saves that state, then sets stateId
                // 13 before destroying the MIDlet.
                trialMode = true;
                purchased = false;

                Game.writeSaveData();
                canvas.stateId = 13;
                instance.destroyApp(false);
                instance.notifyDestroyed();
                break;
            case STATE_FAILED:
                canvas.stateId = 13;
                instance.destroyApp(false);
                instance.notifyDestroyed();
                break;
            default:
                break;
        }
        super.handleKeyReleased();
    }

    static void markPurchased() {
        // Moves to STATE_FAILED, so the next key release takes the shutdown branch.
        phase = STATE_FAILED;
        purchasePending = true;
    }

    // Scrolls purchaseMessages[3] leftwards inside the given box, wrapping around once it has fully left
    static void drawScrollingText(Graphics g, int x, int y, int w, int h) {
        // Nothing is drawn in trial mode, while paused, or while stateId is 8 or 6. In those
        // cases textX stays where it is.
        if (trialMode || Game.paused || Game.stateId == 8 || Game.stateId == 6) {
            // Returning here leaves the clip and font untouched, so no restore is needed.
            return;
        }
        Font prevFont = g.getFont();
        g.setFont(font);

        // The caller's clip is saved so it can be restored after drawing is confined to the box.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(x, y, w, h);

        g.setColor(231, 211, 132);
        // Anchor 20 is TOP|LEFT, so textX is the text's left edge.
        g.drawString(purchaseMessages[3], textX, y + 4, 20);

        textX--;

        // With x=0, w=240 and a text 200 pixels wide, textX starts at 240 and wraps back to 240
        // only once it reaches -201. That is the first value where the text's right edge has
        // passed x.
        if (textX + font.stringWidth(purchaseMessages[3]) < x) {
            textX = x + w;
        }
        g.setFont(prevFont);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
