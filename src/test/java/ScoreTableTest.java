import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScoreTableTest {
    /** Points the address of "rcd" at the stand-in's port. */
    static void usePort(int port) throws Exception {
        Phone.waitFor("the score table's data", () -> Phone.field(HighScoreScreen.class, "instance") != null);
        String[] strings = (String[]) Phone.field(HighScoreScreen.class, "strings");
        strings[0] = strings[0].replaceFirst(":[0-9]+/", ":" + port + "/");
    }

    /** A field of the score screen's one instance, read by reflection. */
    static Object screenField(String name) throws Exception {
        java.lang.reflect.Field f = HighScoreScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Phone.field(HighScoreScreen.class, "instance"));
    }

    static String[] lines() throws Exception {
        return (String[]) screenField("lines");
    }

    /** Wins level 1 with these credits (a better mean) and moves on with 5 until the score table opens. */
    static void openAfterWin(int credits) throws Exception {
        ResultsTest.playLevel(0);
        ResultsTest.end(credits);
        for (int i = 0; i < 10 && !Boolean.TRUE.equals(Phone.field(HighScoreScreen.class, "running")); i++) {
            Phone.press(53);
            Thread.sleep(200);
        }
        Phone.waitFor("the score screen", () -> Boolean.TRUE.equals(Phone.field(HighScoreScreen.class, "running")));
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
     * High scores in the main menu shows the local list (stored or default name, best mean) and
     * asks the server nothing. A won level with a better mean opens the keyboard for a new player;
     * a taken name brings its message, then the keyboard again; the free name typed is sent with
     * the mean, the stand-in ranks it, and the list comes back with the player's line highlighted.
     * The headings are drawn in the light font over the dark backdrop.
     */
    @Test
    public void nameAndScoreMakeTheRoundTrip() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            Phone.start();
            Phone.toMainMenu();
            usePort(server.port());
            // a new player's local list: the default name, no mean yet
            Phone.choose(38);
            Phone.waitFor("the local list", () -> lines() != null && Arrays.asList(lines()).contains("1. Player *0000"));
            assertTrue(lightHeading()); // "Online scores"
            Phone.press(53);
            // another player holds the name A
            ScoreRepliesTest.call("requestScores", new Class<?>[] {String.class, boolean.class, int.class, int.class}, "A", true, 5, 0);
            openAfterWin(300);
            assertTrue(lightHeading()); // "Enter your name"
            // A, then # sends: the name is taken; 5 closes the message and the keyboard comes back
            Phone.press(53);
            Phone.press(35);
            Phone.waitFor("the taken-name message", () -> lines() != null && String.join(" ", lines()).contains(HighScoreScreen.tables[4][0]));
            Phone.press(53);
            Phone.waitFor("the keyboard again", () -> Boolean.TRUE.equals(Phone.field(HighScoreScreen.class, "running")) && Boolean.TRUE.equals(screenField("showing")));
            // A, then one key right: B, then # sends
            Phone.press(53);
            Phone.press(54);
            Phone.press(53);
            Phone.press(35);
            Phone.waitFor("the list", () -> lines() != null && Arrays.asList(lines()).contains("1. AB *300"));
            assertEquals("AB", HighScoreScreen.readStoredName());
            int[] highlight = (int[]) screenField("highlightLines");
            assertEquals("1. AB *300", lines()[highlight[highlight.length - 1]]);
            // 6 (held a moment) shows the next table once the list is in; 5 closes, the results follow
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
            Phone.waitFor("the results", () -> GameCanvas.gameState == 14);
            // on to the next level, then the exit key, Main menu and the intro again
            while (GameCanvas.gameState == 14) {
                Phone.press(53);
            }
            Phone.closeGoal();
            Phone.waitFor("the next level", () -> GameCanvas.gameState == 2 && Boolean.TRUE.equals(Phone.field(GameCanvas.class, "gameRunning"))
                    && Boolean.FALSE.equals(Phone.field(GameCanvas.class, "piecesMoving")));
            Phone.press(35);
            Phone.choose(4);
            Phone.toMainMenu();
            java.lang.reflect.Field received = ScoreServer.class.getDeclaredField("scores");
            received.setAccessible(true);
            int requests = ((java.util.List<?>) received.get(server)).size();
            Phone.choose(38);
            Phone.waitFor("the local list", () -> lines() != null && Arrays.asList(lines()).contains("1. AB *0300"));
            assertEquals(requests, ((java.util.List<?>) received.get(server)).size());
        } finally {
            server.stop();
        }
    }
}
