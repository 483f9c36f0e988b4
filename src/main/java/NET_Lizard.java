/*
 * MIDlet entry point that stores itself in instance for Display lookups, builds and starts the
 * game screen on the first start, and only redisplays it on later starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game screen once and shows it. */
public final class NET_Lizard extends MIDlet {
    static NET_Lizard instance;
    static GameCanvas game;

    public NET_Lizard() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new GameCanvas();
            game.showAndStart();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        // Runs destroyApp itself, since notifyDestroyed does not call it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
