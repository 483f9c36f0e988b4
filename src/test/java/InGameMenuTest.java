import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class InGameMenuTest {
    /** The exit key in a level opens the in-game menu; Restart level there gives the full time, Main menu leads back. */
    @Test
    public void exitKeyOpensTheInGameMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        // New game, then the exit key once the level has shown its goal
        NET_Lizard.game.keyPressed(53);
        Phone.waitFor("the level to load", () -> ((Byte) Phone.field(GameCanvas.class, "gameState")) == 5);
        Phone.closeGoal();
        NET_Lizard.game.keyPressed(35);
        Phone.waitFor("the in-game menu", () -> GameCanvas.isBusy
                && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling"))
                && Phone.field(Resources.class, "menuData") == Phone.field(GameCanvas.class, "optionsMenuData"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "gameRunning"));
        // Resume; Restart level while the gems still fall starts the level with its full time
        // (the first gem waits 100 frames before it falls, so the gems still fall when the menu opens again)
        ((int[][]) Phone.field(GameCanvas.class, "cellData"))[0][5] = 100;
        Phone.press(53);
        Phone.waitFor("the falling gems", () -> GameCanvas.gameState == 2 && (Boolean) Phone.field(GameCanvas.class, "piecesMoving"));
        Phone.set("timeRemaining", 5000L);
        NET_Lizard.game.keyPressed(35);
        Phone.waitFor("the in-game menu", () -> GameCanvas.isBusy && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        Phone.press(56);
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("the level again", () -> GameCanvas.gameState == 2 && (long) Phone.field(GameCanvas.class, "timeRemaining") > 100000L);
        NET_Lizard.game.keyPressed(35);
        Phone.waitFor("the in-game menu", () -> GameCanvas.isBusy && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        // Resume, Restart level, Main menu
        Phone.press(56);
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Phone.field(Resources.class, "menuData") == Phone.field(GameCanvas.class, "mainMenuData")
                && Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "gameRunning"));
    }
}
