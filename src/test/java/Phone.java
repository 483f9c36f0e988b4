import java.lang.reflect.Field;

/** Runs the MIDlet headless in MicroEmulator, as the emulator starts it, and presses its keys. */
final class Phone {
    private Phone() {
    }

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "NET_Lizard"});
        waitFor("the game thread", () -> GameCanvas.thread != null && GameCanvas.thread.isAlive());
    }

    /** Waits for the intro text and moves on with key 5. */
    static void toMainMenu() throws Exception {
        waitFor("the intro text", () -> Boolean.TRUE.equals(field(Resources.class, "labelVisible")));
        // the intro drops keys pressed before its loop starts
        Thread.sleep(500);
        press(53);
    }

    static void press(int keyCode) throws Exception {
        NET_Lizard.game.keyPressed(keyCode);
        NET_Lizard.game.keyReleased(keyCode);
        Thread.sleep(300);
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
