import javax.microedition.lcdui.Display;

/** Housekeeping around the game screen: volume setting, stopping sounds, memory, vibration. */
final class Cleanup {
    static GameCanvas host;
    /** The volume setting, 0 to 100. */
    static int volume;

    private Cleanup() {
    }

    static void attach(GameCanvas canvas) {
        host = canvas;
    }

    static void applyVolume() {
        GameCanvas.setLevel(volume);
    }

    static void stopSounds() {
        GameCanvas.reset();
    }

    static void collect() {
        System.gc();
    }

    /** Key feedback: vibrates for the given number of milliseconds. */
    static void vibrate(int duration) {
        Display.getDisplay(NET_Lizard.instance).vibrate(duration);
    }
}
