import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResultsTest {
    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object get(String name) throws Exception {
        return Phone.field(GameCanvas.class, name);
    }

    /** Starts level `level` (0-based, open) from the level select. */
    static void playLevel(int level) throws Exception {
        Phone.choose(43);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        set("pageSlot", level);
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("the level", () -> GameCanvas.gameState == 2 && Boolean.TRUE.equals(get("gameRunning")));
    }

    /**
     * Wins the level being played as the board would: credits earned and the target count
     * reached; the run loop ends the level, then key 5 moves through its end panel.
     */
    static void win(int credits) throws Exception {
        // a better mean is sent under the stored name; no score server runs, its message is closed with 5
        java.lang.reflect.Method saveName = HighScoreScreen.class.getDeclaredMethod("saveName", String.class);
        saveName.setAccessible(true);
        saveName.invoke(null, "TESTER");
        end(credits);
        for (int i = 0; i < 10 && GameCanvas.gameState != 14; i++) {
            Phone.press(53);
            Thread.sleep(200);
        }
        Phone.waitFor("the results screen", () -> GameCanvas.gameState == 14);
    }

    /** Ends the level being played as won with these credits, up to its end panel taking keys. */
    static void end(int credits) throws Exception {
        set("credits", credits);
        int[] target = (int[]) get("gemTargets");
        set("gemsCollected", target[(Integer) get("selectedIndex")]);
        Phone.waitFor("the level end", () -> Boolean.TRUE.equals(get("blockedInput")));
        Thread.sleep(3200); // the end panel takes no key for its delay
    }

    /** A won level shows its results (rows, stars, idol strip), opens the next level, keeps the better mean. */
    @Test
    public void wonLevelShowsResultsAndOpensTheNext() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        playLevel(0);
        set("soundLocked", true); // Sound lock on: the won level leaves it as set
        win(300);
        // the results panel first, with three stars for 300 (thresholds 100, 200, 300)
        assertTrue((Boolean) get("hasNewLevel"));
        assertEquals(2, get("levelCount"));
        assertEquals(300, ((int[]) get("levelScores"))[0]);
        assertEquals(300, get("bestAverage")); // the mean over the levels open when it was won
        assertEquals(3, GameCanvas.class.getDeclaredMethod("computeCounter").invoke(null));
        assertTrue((Boolean) get("soundLocked"));
        Thread.sleep(3100);
        Phone.press(53); // the panel slides away: the info panel with the new level's message
        Phone.waitFor("the info panel", () -> Boolean.TRUE.equals(get("hasInfoPanel")));
        Thread.sleep(3100);
        Phone.press(53);
        Phone.waitFor("the badge and idol strip", () -> !Boolean.TRUE.equals(get("hasInfoPanel")));
        Phone.press(53);
        Phone.waitFor("the next level", () -> GameCanvas.gameState != 14);
        assertEquals(1, get("selectedIndex"));
    }
}
