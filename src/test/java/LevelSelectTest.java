import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {
    static int pageOf() throws Exception {
        return (Integer) Phone.field(GameCanvas.class, "selectedPage");
    }

    static int slot() throws Exception {
        return (Integer) Phone.field(GameCanvas.class, "pageSlot");
    }

    /** Play opens the pages of seven; right turns the page, a locked level is refused, back leaves, a level plays. */
    @Test
    public void pagesLockedLevelsAndBack() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(43);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        assertEquals(0, pageOf());
        assertEquals(0, slot());
        Phone.press(-4); // 0 -> 1, the right end of the top row
        Phone.press(-4); // turns to page 2, on its left slot of the same row
        Thread.sleep(600);
        assertEquals(1, pageOf());
        assertEquals(0, slot());
        // level 8 is locked: confirming it stays on the level select
        Phone.press(53);
        Thread.sleep(300);
        assertEquals(6, GameCanvas.gameState);
        Phone.press(-7);
        Phone.waitFor("the main menu again", () -> GameCanvas.gameState == 1
                && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        assertTrue((Boolean) Phone.field(GameCanvas.class, "startCancelled"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "gameRunning"));
        // back on page 1, level 1 is open and starts
        Phone.choose(43);
        Phone.waitFor("the level select", () -> GameCanvas.gameState == 6);
        Phone.press(-3);
        Thread.sleep(600);
        assertEquals(0, pageOf());
        Phone.press(-3); // from slot 1 to 0
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("level 1", () -> GameCanvas.gameState == 2
                && Boolean.TRUE.equals(Phone.field(GameCanvas.class, "gameRunning")));
        assertEquals(0, Phone.field(GameCanvas.class, "selectedIndex"));
        // the level entered from here settles and takes a swap that lines up three
        Phone.waitSettled();
        Phone.setBoard(PlayLevelTest.pairs());
        PlayLevelTest.cursorAt(2, 0);
        Phone.press(53);
        Phone.press(56);
        Phone.waitFor("the line to score", () -> (int) Phone.field(GameCanvas.class, "credits") == 30);
        // the hint button at the bottom left (the banner is on, as on a touch phone): a tap is key 0
        Phone.waitSettled();
        Phone.setBoard(PlayLevelTest.pairs());
        Phone.set("credits", 80);
        int bottom = (Integer) Phone.field(GameCanvas.class, "screenHeight") - 2;
        NET_Lizard.game.pointerPressed(2, bottom);
        NET_Lizard.game.pointerReleased(2, bottom);
        Phone.waitFor("the hint", () -> (Boolean) Phone.field(GameCanvas.class, "actionLocked"));
        assertEquals(30, (int) Phone.field(GameCanvas.class, "credits"));
    }
}
