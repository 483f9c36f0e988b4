import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardRulesTest {
    /** Lines in a row and in a column are found, two of a kind are not; a board without a move is reshuffled. */
    @Test
    public void linesAndTheNoMovesScan() throws Exception {
        Phone.start();
        Phone.newGame();
        Phone.waitSettled();
        int[][] rows = noMoves();
        // the board logic holds while the lines are looked at
        KeyRouter.setPaused(true);
        Thread.sleep(200);
        Phone.setBoard(rows);
        assertFalse(GameCanvas.hasMatchAt(3, 3, false));
        int[][] row = copy(rows);
        row[3][2] = rows[3][3];
        row[3][4] = rows[3][3];
        Phone.setBoard(row);
        assertTrue(GameCanvas.hasMatchAt(2, 3, false));
        assertFalse(GameCanvas.hasMatchAt(2, 2, false));
        int[][] column = copy(rows);
        column[5][6] = rows[4][6];
        column[6][6] = rows[4][6];
        Phone.setBoard(column);
        assertTrue(GameCanvas.hasMatchAt(6, 6, false));
        assertTrue(GameCanvas.hasMatchAt(6, 4, false));
        assertFalse(GameCanvas.hasMatchAt(5, 6, false));

        // the no-moves scan finds nothing: its panel, then a new board with a move
        Phone.setBoard(rows);
        KeyRouter.resume();
        Phone.waitFor("the no-moves panel", () -> GameCanvas.gameState == 10 && (Boolean) Phone.field(GameCanvas.class, "chainFlag"));
        Thread.sleep(200);
        Phone.press(53);
        Phone.waitFor("the board again", () -> GameCanvas.gameState == 2);
        Phone.waitSettled();
        Phone.waitFor("a move on the new board", () -> (int) Phone.field(GameCanvas.class, "hintMoveCount") > 0);
        assertFalse((Boolean) Phone.field(GameCanvas.class, "chainFlag"));
    }

    /** No line and no move anywhere: kind (column + 2 row) % 7 + 1. */
    static int[][] noMoves() {
        int[][] rows = new int[7][7];
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                rows[row][col] = (col + 2 * row) % 7 + 1;
            }
        }
        return rows;
    }

    static int[][] copy(int[][] rows) {
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = rows[i].clone();
        }
        return result;
    }
}
