import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueResetTest {
    static Object get(String name) throws Exception {
        return Phone.field(GameCanvas.class, name);
    }

    /** The exit key opens the in-game menu; its "Main menu" keeps the game for Continue. */
    static void toMenu() throws Exception {
        Phone.press(-7);
        Phone.choose(4);
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 1
                && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
    }

    /** Continue resumes the level left for the menu; reset progress clears levels, scores and the kept game. */
    @Test
    public void continueThenResetProgress() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        ResultsTest.playLevel(0);
        ResultsTest.win(250);
        while (GameCanvas.gameState == 14) {
            Phone.press(53);
        }
        Phone.closeGoal();
        // level 2 is being played: 40 credits earned when it is left for the menu
        ResultsTest.set("credits", 40);
        toMenu();
        Phone.choose(11);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        assertEquals(1, get("pageSlot")); // on the level left
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("level 2 resumed", () -> GameCanvas.gameState == 2);
        assertEquals(1, get("selectedIndex"));
        assertEquals(40, get("credits"));

        toMenu();
        Phone.choose(1);
        Phone.choose(25);
        Phone.choose(22);
        Phone.waitFor("the reset", () -> (Integer) get("levelCount") == 1);
        assertEquals(0, ((int[]) get("levelScores"))[0]);
        assertEquals(0, get("bestAverage"));
        assertFalse(Resources.hasFlag("NLJEW_con"));

        // New game asks first while there is progress: back keeps it, yes starts afresh
        Phone.press(-7);
        ResultsTest.set("levelCount", 2);
        Phone.choose(18);
        Phone.waitFor("the confirm screen", () -> GameCanvas.gameState == 16);
        Phone.press(-7);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 1);
        assertEquals(2, get("levelCount"));
        Phone.choose(18);
        Phone.waitFor("the confirm screen", () -> GameCanvas.gameState == 16);
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("level 1", () -> GameCanvas.gameState == 2);
        assertEquals(1, get("levelCount"));
        assertEquals(0, get("selectedIndex"));
        assertTrue((Boolean) get("gameRunning"));
    }
}
