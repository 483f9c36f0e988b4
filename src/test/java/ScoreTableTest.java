import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScoreTableTest {
    /** Opens High scores (the sixth item of a new player's main menu, downs moves below the selected item). */
    static void openScores(int downs) throws Exception {
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        for (int i = 0; i < downs; i++) {
            Phone.press(56);
        }
        Phone.press(53);
        Phone.waitFor("the score screen", () -> Boolean.TRUE.equals(Phone.field(HighScoreScreen.class, "running")));
    }

    /** Points the address of "rcd" at the stand-in's port. */
    static void usePort(int port) throws Exception {
        Phone.waitFor("the score table's data", () -> Phone.field(HighScoreScreen.class, "instance") != null);
        String[] strings = (String[]) Phone.field(HighScoreScreen.class, "strings");
        strings[0] = strings[0].replaceFirst(":[0-9]+/", ":" + port + "/");
    }

    static String[] lines() throws Exception {
        Object screen = Phone.field(HighScoreScreen.class, "instance");
        java.lang.reflect.Field f = HighScoreScreen.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (String[]) f.get(screen);
    }

    /** Whether the top line of the screen, the table's heading, holds text of the light font (0xFFE27A). */
    static boolean lightHeading() throws Exception {
        int width = NET_Lizard.game.getWidth();
        int height = Resources.fonts[1].getHeight();
        Image screen = Image.createImage(width, NET_Lizard.game.getHeight());
        NET_Lizard.game.paint(screen.getGraphics());
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == 0xFFE27A) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new player types a name on the keyboard and sends it: the stand-in ranks it, the list
     * comes back with the player's line highlighted, and the next opening uses the stored name.
     * The headings are drawn in the light font over the dark backdrop.
     */
    @Test
    public void nameAndScoreMakeTheRoundTrip() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            Phone.start();
            Phone.toMainMenu();
            usePort(server.port());
            openScores(5);
            assertTrue(lightHeading()); // "Enter your name"
            // A, then one key right: B, then # sends
            Phone.press(53);
            Phone.press(54);
            Phone.press(53);
            Phone.press(35);
            Phone.waitFor("the list", () -> lines() != null && Arrays.asList(lines()).contains("1. AB *0"));
            assertEquals("AB", HighScoreScreen.readStoredName());
            assertTrue(lightHeading()); // "Online scores"
            Object screen = Phone.field(HighScoreScreen.class, "instance");
            java.lang.reflect.Field f = HighScoreScreen.class.getDeclaredField("highlightLines");
            f.setAccessible(true);
            int[] highlight = (int[]) f.get(screen);
            assertEquals("1. AB *0", lines()[highlight[highlight.length - 1]]);
            // 6 (held a moment) shows the next table once the list is in; 5 closes, and the next opening asks for no name
            Thread.sleep(1000);
            NET_Lizard.game.keyPressed(54);
            Thread.sleep(200);
            NET_Lizard.game.keyReleased(54);
            assertEquals(1, Phone.field(HighScoreScreen.class, "selectedSlot"));
            Phone.press(53);
            Phone.waitFor("the menu again", () -> !Boolean.TRUE.equals(Phone.field(HighScoreScreen.class, "running")));
            // the menu keeps High scores selected
            openScores(0);
            Phone.waitFor("the list", () -> lines() != null && Arrays.asList(lines()).contains("|AB"));
            assertTrue(Arrays.asList(lines()).contains("1. AB *0"));
        } finally {
            server.stop();
        }
    }
}
