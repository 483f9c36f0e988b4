import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdolsTest {
    static int get(String name) throws Exception {
        return (Integer) Phone.field(GameCanvas.class, name);
    }

    /** On a settled board, swaps (2, 2) down into row 3, which then reads four of a kind. */
    static void lineOfFour() throws Exception {
        Phone.waitSettled();
        int[][] rows = PlayLevelTest.pairs();
        rows[3][3] = rows[3][0];
        Phone.setBoard(rows);
        PlayLevelTest.cursorAt(2, 2);
        Phone.press(53);
        Phone.press(56);
    }

    /** Level 3's idol slides in, out under a panel and back, wakes after a line of four and blasts after the next. */
    @Test
    public void theIdolSlidesWakesAndBlasts() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        Phone.set("levelCount", 3);
        ResultsTest.playLevel(2);
        assertEquals(1, get("openSlotCount"));
        assertNotNull(Phone.field(GameCanvas.class, "totemImages"));
        assertNotNull(Phone.field(GameCanvas.class, "totemBaseImages"));
        assertTrue(get("slotEnd") > 0);
        // the panel that tells the idol is awake; the strip has come up from below the screen
        Phone.waitFor("the idol's panel", () -> GameCanvas.gameState == 10);
        Thread.sleep(3100);
        Phone.press(53);
        Phone.waitFor("the idol in", () -> get("slotShift") == 0);

        // no move left: under its panel the idol and the HUD slide out, then back in
        Phone.waitSettled();
        Phone.setBoard(BoardRulesTest.noMoves());
        Phone.waitFor("the no-moves panel", () -> GameCanvas.gameState == 10 && (Boolean) Phone.field(GameCanvas.class, "chainFlag"));
        Phone.waitFor("the idol and the HUD out", () -> get("slotShift") == get("slotEnd") && get("hudSlide") == get("labelOffset"));
        Phone.press(53);
        Phone.waitFor("the idol and the HUD in", () -> get("slotShift") == 0 && get("hudSlide") == 0);

        // a line of four wakes the idol, the next one sends its flight to a blast
        lineOfFour();
        Phone.waitFor("the idol awake", () -> get("pendingBonus") == 1);
        int credits = get("credits");
        lineOfFour();
        Phone.waitFor("the flight", () -> get("hudDx") != 0 || get("hudDy") != 0);
        Phone.waitFor("the blast", () -> get("pendingBonus") == 0 && get("hudDx") == 0 && get("hudDy") == 0);
        assertTrue(get("credits") >= credits + 40 + 50);
    }
}
