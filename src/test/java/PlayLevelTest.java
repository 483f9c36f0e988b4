import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayLevelTest {
    /** No line, many moves: row r holds the kinds (column / 2 + r) % 7 + 1, in pairs. */
    static int[][] pairs() {
        int[][] rows = new int[7][7];
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                rows[row][col] = (col / 2 + row) % 7 + 1;
            }
        }
        return rows;
    }

    static void cursorAt(int column, int row) throws Exception {
        Phone.set("cursorColumn", column);
        Phone.set("cursorRow", row);
    }

    /** A level played by keys: a line scores and the gems fall, a bad swap goes back, the hint, the time-out. */
    @Test
    public void aLevelPlayedToItsEnd() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.waitSettled();
        Phone.setBoard(pairs());
        // select (2, 0) and move it down: row 1 reads 2 2 2
        cursorAt(2, 0);
        Phone.press(53);
        Phone.press(56);
        Phone.waitFor("the line to score", () -> (int) Phone.field(GameCanvas.class, "credits") == 30);
        // the gem that stood above the line comes down into it
        Phone.waitFor("the gems to fall", () -> Phone.kind(0, 1) == 1);

        // a swap that makes no line is undone
        Phone.waitSettled();
        Phone.setBoard(pairs());
        cursorAt(3, 3);
        Phone.press(53);
        NET_Lizard.game.keyPressed(54);
        NET_Lizard.game.keyReleased(54);
        Phone.waitFor("the swap", () -> Phone.kind(3, 3) == 6);
        Phone.waitFor("the swap to be undone", () -> Phone.kind(3, 3) == 5 && Phone.kind(4, 3) == 6);

        // key 0 with too few credits only flags the key, with enough it shows a move for 50
        Phone.set("credits", 20);
        Phone.press(48);
        assertEquals(20, (int) Phone.field(GameCanvas.class, "credits"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "actionLocked"));
        Phone.set("credits", 80);
        Phone.press(48);
        assertEquals(30, (int) Phone.field(GameCanvas.class, "credits"));
        assertTrue((Boolean) Phone.field(GameCanvas.class, "actionLocked"));
        // the two hinted cells show green around their gems (the hint blinks)
        int[] hint = ((int[][]) Phone.field(GameCanvas.class, "hintMoves"))[(Integer) Phone.field(GameCanvas.class, "hintIndex")];
        cursorAt(hint[0] > 3 ? 0 : 6, 0); // the cursor's frame away from them
        Phone.waitFor("the hinted cells", () -> Phone.pixel(hint[4], hint[5]) == 0x00FF00 && Phone.pixel(hint[6] + 1, hint[7] + 1) == 0x00FF00);

        // one target gem of five collected: the target bar fills a fifth from its left end
        Phone.set("gemsCollected", 1);
        Phone.waitFor("the bar's fill", () -> (int) Phone.field(GameCanvas.class, "timeBarFill") > 0);
        int barX = (Integer) Phone.field(GameCanvas.class, "timeBarX");
        int barY = (Integer) Phone.field(GameCanvas.class, "topBarHeight") >> 1;
        assertEquals(0xF0A030, Phone.pixel(barX + 1, barY));

        // the last ten seconds: the time icon turns to the warning frames
        Phone.set("timeRemaining", 9000L);
        Phone.waitFor("the low-time warning", () -> (int) Phone.field(GameCanvas.class, "hudIconD") >= 110);

        // time out: the level ends lost, its message is shown and the level starts again
        Phone.set("timeRemaining", 1L);
        Phone.waitFor("the level's end", () -> (Boolean) Phone.field(GameCanvas.class, "blockedInput"));
        assertFalse((Boolean) Phone.field(GameCanvas.class, "levelWon"));
        // the time bar drains, then the end panel counts the score up
        assertTrue((Boolean) Phone.field(GameCanvas.class, "barAnimating"));
        Phone.waitFor("the time bar to drain", () -> !(Boolean) Phone.field(GameCanvas.class, "barAnimating"));
        Phone.waitFor("the end panel", () -> (int) Phone.field(GameCanvas.class, "shownScore") == 30);
        Thread.sleep(3100);
        Phone.press(53);
        Phone.waitFor("the time-out message", () -> GameCanvas.gameState == 10);
        Thread.sleep(3100);
        Phone.press(53);
        Phone.closeGoal();
        Phone.waitFor("the level again", () -> GameCanvas.gameState == 2 && (long) Phone.field(GameCanvas.class, "timeRemaining") > 100000L);
    }
}
