import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class StartTest {
    /** Loading, the intro text (key 5 moves on), then the main menu with its items; Website opens the site. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        assertEquals(1, GameCanvas.gameState);
        byte[][] menu = (byte[][]) Phone.field(GameCanvas.class, "mainMenuData");
        // a new player: New game first, the demo's Buy item, Website (the JAD's SiteURL), no Continue
        assertArrayEquals(new byte[] {18, 43, 27, 28, 29, 38, 1, 12, 13, 14}, menu[0]);
        // Website asks the emulator to open the address
        List<String> messages = new CopyOnWriteArrayList<String>();
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Phone.choose(28);
        Phone.waitFor("the open-address message", () -> messages.toString().contains("http://localhost/"));
    }
}
