import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /** What a line of six gives: the run loop takes it on its next frame. */
    static void lineOfSix() throws Exception {
        Phone.waitSettled();
        KeyRouter.setPaused(true);
        Thread.sleep(200);
        Phone.set("lastHint", 1);
        KeyRouter.resume();
        Phone.waitFor("the line taken", () -> (Integer) Phone.field(GameCanvas.class, "lastHint") == 0);
    }

    /** Gems under the golden tile (31). */
    static int tiles() throws Exception {
        int n = 0;
        for (int[] gem : (int[][]) Phone.field(GameCanvas.class, "cellData")) {
            n += gem[7] == 31 ? 1 : 0;
        }
        return n;
    }

    /** The third idol's first golden tile shows its tutorial over the level, once, and opens no score table. */
    @Test
    public void theTileTutorialShowsOnce() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // as in the full game (bought): level 17, the third of world 3, has all three idols
        Phone.set("hasBonus", false);
        Phone.set("levelCount", 17);
        DemoLimitTest.pickLevel(2, 2);
        Phone.closeGoal();
        // the panels that tell the idols are awake, one by one
        for (int idol = 0; idol < 3; idol++) {
            final int shown = idol;
            Phone.waitFor("the idol's panel", () -> GameCanvas.gameState == 10 && GameCanvas.activeUnit == shown);
            Thread.sleep(3100);
            Phone.press(53);
            Phone.waitFor("the panel closed", () -> ((boolean[]) Phone.field(GameCanvas.class, "cellRevealed"))[shown]);
        }
        assertEquals(3, Phone.field(GameCanvas.class, "openSlotCount"));
        lineOfSix();
        lineOfSix();
        Phone.waitFor("the tutorial", () -> GameCanvas.gameState == 10 && (Boolean) Phone.field(GameCanvas.class, "tutorialShown"));
        assertEquals(1, tiles());
        assertEquals(31, GameCanvas.selectedBit);
        assertTrue(DemoLimitTest.panel().startsWith("A golden tile"));
        assertFalse((Boolean) Phone.field(HighScoreScreen.class, "running"));
        Thread.sleep(3100);
        Phone.press(53);
        Phone.waitFor("the board", () -> GameCanvas.gameState == 2 && !(Boolean) Phone.field(GameCanvas.class, "tutorialShown"));
        // the next tile shows no tutorial
        lineOfSix();
        lineOfSix();
        Phone.waitFor("the second tile", () -> tiles() == 2);
        Thread.sleep(1000);
        assertEquals(2, GameCanvas.gameState);
        assertEquals(0, Phone.field(GameCanvas.class, "pendingMask"));
    }
}
