import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoLimitTest {
    /** The open panel's first line, null when none is shown. */
    static String panel() throws Exception {
        String[] lines = (String[]) Phone.field(Resources.class, "panelLines");
        return lines == null || lines.length == 0 ? null : lines[0];
    }

    /** Level select: page, slot on the page, key 5. */
    static void pickLevel(int page, int slot) throws Exception {
        Phone.waitFor("the main menu", () -> (Boolean) Phone.field(Resources.class, "menuPolling"));
        Phone.choose(43);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        Phone.set("selectedPage", page);
        Phone.set("pageSlot", slot);
        Phone.press(53);
    }

    /** Unpaid: level 7 is won, level 8 (the limit) is refused after it and from the level select, and buying ends with the demo on. */
    @Test
    public void demoLimitsStayInForce() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> (Boolean) Phone.field(Resources.class, "menuPolling"));
        Phone.set("levelCount", 7);
        pickLevel(0, 6);
        Phone.closeGoal();
        // level 7 starts and then shows that its idol is awake
        Phone.waitFor("level 7", () -> GameCanvas.gameState == 10 && (Boolean) Phone.field(GameCanvas.class, "gameRunning"));
        assertEquals(6, Phone.field(GameCanvas.class, "selectedIndex"));
        Thread.sleep(3100);
        Phone.press(53);
        Phone.waitFor("the board", () -> GameCanvas.gameState == 2);
        ResultsTest.win(300);
        // the results' panels take key 5 once their delays pass
        for (int i = 0; i < 40 && GameCanvas.gameState == 14; i++) {
            Phone.press(53);
        }
        Phone.waitFor("the refusal after the won level", () -> panel() != null && panel().startsWith("This level"));
        Phone.press(53);
        // from a level the way to the main menu passes the intro, as the in-game menu's Main menu does
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 1 && (Boolean) Phone.field(Resources.class, "menuPolling"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "gameRunning"));
        assertEquals(0, ((int[]) Phone.field(GameCanvas.class, "levelScores"))[7]);
        assertEquals(7, Phone.field(GameCanvas.class, "levelCount"));

        // level 8 stays locked; open (as the full game's progress would have it) it is refused
        Phone.set("levelCount", 8);
        pickLevel(1, 0);
        Phone.waitFor("the refusal", () -> panel() != null && panel().startsWith("This level"));
        Phone.press(53);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 1 && (Boolean) Phone.field(Resources.class, "menuPolling"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "gameRunning"));

        Phone.choose(27);
        Phone.waitFor("the purchase's answer", () -> panel() != null && panel().startsWith("The full game"));
        Phone.press(53);
        Phone.waitFor("the main menu", () -> (Boolean) Phone.field(Resources.class, "menuPolling"));
        assertTrue((Boolean) Phone.field(GameCanvas.class, "hasBonus"));
    }
}
