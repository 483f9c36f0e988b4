/*
 * Checks that a level's goal panel, reading "Collect <target> ", is shown at each way a level
 * begins (New game, the next level after a win, Continue and the level select), and that once it
 * is closed the clock runs and the board settles in state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalMessageTest {
    /** The level's goal shows as it starts; closed, the level's clock runs and its board settles. */
    static void goalThenPlay(int target) throws Exception {
        Phone.waitFor("the goal message", () -> DemoLimitTest.panel() != null
                && Boolean.TRUE.equals(Phone.field(GameCanvas.class, "messageShowing")));
        assertTrue(DemoLimitTest.panel(), DemoLimitTest.panel().startsWith("Collect " + target + " "));
        Phone.closeGoal();
        // Read just after the panel closes, so a lower later reading proves the clock is running.
        long time = (Long) Phone.field(GameCanvas.class, "timeRemaining");
        Phone.waitFor("the clock", () -> (Long) Phone.field(GameCanvas.class, "timeRemaining") < time);
        Phone.waitSettled();
        assertEquals(2, GameCanvas.gameState);
    }

    /** From New game, after a won level, from Continue and from the level select. */
    @Test
    public void theGoalShowsAtEveryStart() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        Phone.press(53);
        goalThenPlay(5);
        ResultsTest.win(250);
        // Key 5 steps through the results panels until level 2 starts.
        while (GameCanvas.gameState == 14) {
            Phone.press(53);
        }
        goalThenPlay(10);
        ContinueResetTest.toMenu();
        Phone.choose(11);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        // Continue opens on the level left, so this resumes level 2 with its target of 10.
        Phone.press(53);
        goalThenPlay(10);
        ContinueResetTest.toMenu();
        DemoLimitTest.pickLevel(0, 0);
        goalThenPlay(5);
    }
}
