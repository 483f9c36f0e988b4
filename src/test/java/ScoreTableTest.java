import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ScoreTableTest {
    /** Opens High scores (the fifth item of a new player's main menu, downs moves below the selected item). */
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

    /**
     * A new player types a name on the keyboard and sends it: the stand-in ranks it, the list
     * comes back with the player's line highlighted, and the next opening uses the stored name.
     */
    @Test
    public void nameAndScoreMakeTheRoundTrip() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            Phone.start();
            Phone.toMainMenu();
            usePort(server.port());
            openScores(4);
            // A, then one key right: B, then # sends
            Phone.press(53);
            Phone.press(54);
            Phone.press(53);
            Phone.press(35);
            Phone.waitFor("the list", () -> lines() != null && Arrays.asList(lines()).contains("1. AB *0"));
            assertEquals("AB", HighScoreScreen.readStoredName());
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
            // a tap on the fourth table's button shows that table
            int x = (Integer) Phone.field(HighScoreScreen.class, "buttonX")
                    + 3 * ((Integer) Phone.field(HighScoreScreen.class, "buttonWidth") + (Integer) Phone.field(HighScoreScreen.class, "buttonGap")) + 2;
            int y = (Integer) Phone.field(HighScoreScreen.class, "buttonY") + 2;
            NET_Lizard.game.pointerPressed(x, y);
            Thread.sleep(200);
            NET_Lizard.game.pointerReleased(x, y);
            Phone.waitFor("the fourth table", () -> (Integer) Phone.field(HighScoreScreen.class, "selectedSlot") == 3);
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
