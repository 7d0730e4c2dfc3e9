import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

    /** The MIDlet starts, loads every bank and reaches the title screen without an exception. */
    @Test
    public void loadsToTitleScreen() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            Emu.toTitle();
            Thread.sleep(500);
        } finally {
            System.setErr(old);
        }
        assertEquals(4, Game.stateId);
        assertFalse(err.toString(), err.toString().contains("Exception"));
    }
}
