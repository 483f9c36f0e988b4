import java.lang.reflect.Field;

/** Runs the MIDlet headless in MicroEmulator, as the emulator starts it, and presses its keys. */
final class Phone {
    private Phone() {
    }

    /** Starts as the README's command does, with the JAD's properties (the Website address). */
    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/game.jad", "NET_Lizard"});
        waitFor("the game thread", () -> GameCanvas.thread != null && GameCanvas.thread.isAlive());
    }

    /** Waits for the intro text and moves on with key 5. */
    static void toMainMenu() throws Exception {
        waitFor("the intro text", () -> Boolean.TRUE.equals(field(Resources.class, "labelVisible")));
        // the intro drops keys pressed before its loop starts
        Thread.sleep(500);
        press(53);
    }

    /** From the main menu, New game (its first item) until the level's board has settled. */
    static void newGame() throws Exception {
        toMainMenu();
        waitFor("the main menu", () -> Boolean.TRUE.equals(field(Resources.class, "menuPolling")));
        press(53);
        closeGoal();
        waitFor("the level", () -> GameCanvas.gameState == 2 && Boolean.TRUE.equals(field(GameCanvas.class, "gameRunning"))
                && Boolean.FALSE.equals(field(GameCanvas.class, "piecesMoving")) && (int) field(GameCanvas.class, "hintMoveCount") > 0);
    }

    /** Closes the goal message that a level shows as it starts, once its delay has passed. */
    static void closeGoal() throws Exception {
        waitFor("the goal message", () -> Boolean.TRUE.equals(field(GameCanvas.class, "messageShowing"))
                && field(Resources.class, "panelLines") != null);
        waitFor("the goal message's delay", () -> System.currentTimeMillis() > GameCanvas.dialogEndTime);
        NET_Lizard.game.keyPressed(53);
        NET_Lizard.game.keyReleased(53);
        waitFor("the level after its goal message", () -> Boolean.FALSE.equals(field(GameCanvas.class, "messageShowing")));
    }

    /** Gives the gems on the board the kinds of rows[row][column], no target marks. */
    static void setBoard(int[][] rows) throws Exception {
        int[][] gems = (int[][]) field(GameCanvas.class, "cellData");
        int[][] grid = (int[][]) field(GameCanvas.class, "cellGrid");
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length; col++) {
                gems[grid[row][col]][0] = rows[row][col];
                gems[grid[row][col]][6] = 0;
            }
        }
    }

    /** Waits until no gem moves, waits or breaks. */
    static void waitSettled() throws Exception {
        waitFor("the board to settle", () -> {
            for (int[] gem : (int[][]) field(GameCanvas.class, "cellData")) {
                if (gem[0] <= 0 || gem[3] != 0 || gem[4] != 0 || gem[5] != 0 || gem[8] != 0) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The kind of the gem at (column, row). */
    static int kind(int column, int row) throws Exception {
        int[][] gems = (int[][]) field(GameCanvas.class, "cellData");
        int[][] grid = (int[][]) field(GameCanvas.class, "cellGrid");
        return gems[grid[row][column]][0];
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void press(int keyCode) throws Exception {
        NET_Lizard.game.keyPressed(keyCode);
        NET_Lizard.game.keyReleased(keyCode);
        Thread.sleep(300);
    }

    /** The colour (0xRRGGBB) at (x, y) of a frame that the game paints now. */
    static int pixel(int x, int y) {
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(NET_Lizard.game.getWidth(), NET_Lizard.game.getHeight());
        NET_Lizard.game.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** A private static field of the game, read by reflection. */
    static Object field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Moves the open menu's cursor down to item id (on the page shown) and chooses it. */
    static void choose(int id) throws Exception {
        waitFor("the menu", () -> Boolean.TRUE.equals(field(Resources.class, "menuPolling")));
        for (int i = 0; i < 20; i++) {
            byte[][] data = (byte[][]) field(Resources.class, "menuData");
            byte[] stack = (byte[]) field(Resources.class, "pageStack");
            byte[] items = data[stack[(Integer) field(Resources.class, "depth")]];
            if (items[(Integer) field(Resources.class, "cursor")] == id) {
                press(53);
                return;
            }
            press(56);
        }
        throw new AssertionError("no menu item " + id);
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
