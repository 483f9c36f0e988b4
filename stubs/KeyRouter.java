/**
 * Stand-in for the purchase module (the demo unlock, a billing service that is not part of this
 * project). It answers "not bought" always: the demo flag stays on, no purchase ever completes,
 * and it never takes a key or the screen.
 */
public final class KeyRouter {
    private static volatile boolean paused;

    private KeyRouter() {
    }

    static void setup(GameCanvas canvas, TextFont font) {
    }

    /** The demo flag: on while the game is not bought, which here is always. */
    static boolean check(boolean demo) {
        return true;
    }

    static boolean isExit() {
        return false;
    }

    static boolean isDone(boolean intro) {
        return false;
    }

    static boolean isBusy() {
        return false;
    }

    static boolean isOpen() {
        return false;
    }

    static boolean handleKey(int keyCode) {
        return false;
    }

    static boolean isPaused() {
        return paused;
    }

    static void setPaused(boolean value) {
        paused = value;
    }

    static void resume() {
        paused = false;
    }
}
