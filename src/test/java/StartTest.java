import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** Loading, the intro text (key 5 moves on), then the main menu with its items. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        assertEquals(1, GameCanvas.gameState);
        byte[][] menu = (byte[][]) Phone.field(GameCanvas.class, "mainMenuData");
        // a new player: New game first, the demo's Buy item, no Continue
        assertArrayEquals(new byte[] {18, 43, 27, 29, 38, 1, 12, 13, 14}, menu[0]);
    }
}
