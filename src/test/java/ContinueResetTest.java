import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ContinueResetTest {
    static Object get(String name) throws Exception {
        return Phone.field(GameCanvas.class, name);
    }

    static void toMenu() throws Exception {
        Phone.press(-7);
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
        // level 2 is being played: 40 credits earned when it is left for the menu, as the
        // in-game menu's "Main menu" (issue 6) keeps it
        ResultsTest.set("credits", 40);
        Method save = GameCanvas.class.getDeclaredMethod("saveState", byte.class);
        save.setAccessible(true);
        save.invoke(null, (byte) 3);
        ResultsTest.set("credits", 0);
        ResultsTest.set("selectedIndex", 0);
        toMenu();
        Phone.choose(11);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        assertEquals(1, get("bonusBase")); // on the level left
        KeyRouter.resume(); // what starting a level is still to do (issue 4)
        Phone.press(53);
        Phone.waitFor("level 2 resumed", () -> GameCanvas.gameState == 2);
        assertEquals(1, get("selectedIndex"));
        assertEquals(40, get("credits"));

        toMenu();
        Phone.choose(1);
        Phone.choose(25);
        Phone.choose(22);
        Phone.waitFor("the reset", () -> (Integer) get("levelCount") == 1);
        assertEquals(0, ((int[]) get("cellFlags"))[0]);
        assertEquals(0, get("bestScore2"));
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
        Phone.waitFor("level 1", () -> GameCanvas.gameState == 2);
        assertEquals(1, get("levelCount"));
        assertEquals(0, get("selectedIndex"));
        assertTrue((Boolean) get("gameRunning"));
    }
}
