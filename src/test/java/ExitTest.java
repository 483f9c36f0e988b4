import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    /** Exit, the last item of the main menu, ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        Phone.press(50);
        Phone.press(53);
        Phone.waitFor("the game thread to end", () -> !GameCanvas.thread.isAlive());
        // the emulator has let go of the MIDlet
        assertNull(org.microemu.MIDletBridge.getMIDletContext(NET_Lizard.instance));
    }
}
