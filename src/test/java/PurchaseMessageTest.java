/*
 * Checks the address and body of the message the MIDlet builds for each purchase prompt, read from
 * lastAddress and lastBody once the prompt is up. A case sets the carrier property and restarts
 * only when its code is non-null, so the first case runs on the fresh start. Within a case, the
 * weapon prompt is declined. The revive prompt is then reached directly through markPurchased and
 * paid. The trial-end prompt follows at the checkpoint.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseMessageTest {

    /**
     * The message built for each phase and carrier code: the weapon (9) and revive prompts go to the
     * first number with the first code; the trial-end prompt goes to the second number, with the
     * second code and prompt, only when the carrier code holds "02". (No carrier code and one
     * with "02" take both sides of each of the MIDlet's two tests on it.)
     */
    @Test
    public void messageFollowsPhaseAndCarrierCode() throws Exception {
        String[][] cases = {
            // carrier code, its part of the body, trial-end address, code and prompt index
            {null, "", "sms://10660000", "612345,", "0"},
            {"46002", "46002", "sms://1066000001", "312345,", "5"},
        };
        for (String[] c : cases) {
            if (c[0] != null) {
                System.setProperty("billing.carrier", c[0]);
                Emu.restart();
            }
            // The body is the code, the carrier part, ",1,000", then a phase digit and ",,". For
            // example, the first case's weapon message is "612345,,1,0002,,".
            String tail = c[1] + ",1,000";
            WorldEmu.startLevel(0);
            Emu.press(Emu.NINE);
            assertEquals(EA_MoHA_MIDlet.purchaseMessages[1], Pay.prompt());
            expect("sms://10660000", "612345," + tail + "2,,");
            Pay.confirm(false);

            // What continue does on the retry screen in the full version.
            EA_MoHA_MIDlet.markPurchased();
            assertEquals(EA_MoHA_MIDlet.purchaseMessages[2], Pay.prompt());
            expect("sms://10660000", "612345," + tail + "3,,");
            Pay.confirm(true);

            Emu.press(Emu.RIGHT_SOFT);
            assertEquals(EA_MoHA_MIDlet.purchaseMessages[Integer.parseInt(c[4])], Pay.walkToCheckpoint());
            expect(c[2], c[3] + tail + "1,,");
            Pay.confirm(false);
        }
    }

    private static void expect(String address, String body) {
        assertEquals(address, EA_MoHA_MIDlet.instance.lastAddress);
        assertEquals(body, EA_MoHA_MIDlet.instance.lastBody);
    }
}
