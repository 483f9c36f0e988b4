import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TextScreensTest {
    private static void waitForMenu() throws Exception {
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
    }

    private static String firstLine() throws Exception {
        Phone.waitFor("a text panel", () -> Phone.field(Resources.class, "panelLines") != null);
        return ((String[]) Phone.field(Resources.class, "panelLines"))[0];
    }

    /** Help shows text "h", About the text textDataNames names, Extras its picture; each closes back to the menu. */
    @Test
    public void helpAboutAndExtras() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        waitForMenu();
        // Extras, the fifth item
        Phone.press(56);
        Phone.press(56);
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        assertNotNull(GameCanvas.frameImage);
        Phone.press(53);
        waitForMenu();
        assertNull(GameCanvas.frameImage);
        // Help, three rows further down
        Phone.press(56);
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        assertEquals("How to play", firstLine());
        Phone.press(53);
        waitForMenu();
        // About, the next row
        Phone.press(56);
        Phone.press(53);
        assertEquals("Jewels", firstLine());
        Phone.press(53);
        waitForMenu();
    }
}
