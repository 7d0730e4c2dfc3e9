/*
 * Brings the MIDlet to the title screen and collects error output during that and for half a
 * second more. It then expects state 4 and no text containing Exception.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts, loads every bank and reaches the title screen without an exception. */
    @Test
    public void loadsToTitleScreen() throws Exception {
        String err = Emu.errorsDuring(() -> {
            Emu.toTitle();
            Thread.sleep(500);
        });
        assertEquals(4, Game.stateId);
        assertFalse(err, err.contains("Exception"));
    }
}
