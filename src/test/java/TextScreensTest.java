import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextScreensTest {
    private static void waitForMenu() throws Exception {
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
    }

    private static String firstLine() throws Exception {
        Phone.waitFor("a text panel", () -> Phone.field(Resources.class, "panelLines") != null);
        return ((String[]) Phone.field(Resources.class, "panelLines"))[0];
    }

    /**
     * After a level left for the main menu: Help shows text "h", About the text textDataNames
     * names, Extras its picture alone (no board of that level); each closes back to the menu.
     */
    @Test
    public void helpAboutAndExtras() throws Exception {
        Phone.start();
        Phone.newGame();
        // the exit key, Main menu in the in-game menu, the intro again
        Phone.press(35);
        Phone.choose(4);
        Phone.toMainMenu();
        Phone.choose(29);
        Phone.waitFor("the picture", () -> GameCanvas.gameState == 12 && GameCanvas.frameImage != null);
        Image picture = GameCanvas.frameImage;
        Image screen = Image.createImage(picture.getWidth(), picture.getHeight());
        NET_Lizard.game.paint(screen.getGraphics());
        // the middle of the screen, where the board's middle gem stood
        int[] drawn = new int[1];
        int[] expected = new int[1];
        screen.getRGB(drawn, 0, 1, picture.getWidth() / 2, picture.getHeight() / 2, 1, 1);
        picture.getRGB(expected, 0, 1, picture.getWidth() / 2, picture.getHeight() / 2, 1, 1);
        assertEquals(expected[0], drawn[0]);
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
