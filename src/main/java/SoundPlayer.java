/*
 * Plays sounds by index, with at most one sounding at a time. load probes each index for a
 * resource in TYPES order and records the first path found. show stops the current player, then
 * creates and realizes the entry's player if needed, applies level and starts it, keeping it in
 * playing for applyLevel. clear closes every player and nulls table, so show does nothing until
 * load runs again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through javax.microedition.media. Entry i is the resource "/i" with
 * one of the extensions .mid, .amr, .mp3 or .wav; level is the volume, 0 to 100.
 */
final class SoundPlayer {
    private static final String[] TYPES = {".mid", ".amr", ".mp3", ".wav"};
    private static final String[] MIME = {"audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav"};

    static int level = 100;
    static String[] names;
    static Player[] table;
    private static Player playing;

    private SoundPlayer() {
    }

    /** Finds the entries that exist; each player is made when its entry is first played. */
    static void load(MIDlet midlet) {
        names = new String[GameCanvas.soundCount];
        for (int i = 0; i < names.length; i++) {
            // Stops at the first extension found, so with both /3.mid and /3.wav present, entry 3
            // is /3.mid.
            for (int t = 0; t < TYPES.length && names[i] == null; t++) {
                if (Resources.loader.getResourceSize("/" + i + TYPES[t]) > 0) {
                    names[i] = "/" + i + TYPES[t];
                }
            }
        }
        table = new Player[names.length];
    }

    static void show(int index) {
        if (table == null || index < 0 || index >= table.length || names[index] == null) {
            return;
        }
        try {
            if (playing != null && playing.getState() == Player.STARTED) {
                playing.stop();
            }
            // A closed player cannot be restarted, so it is rebuilt from a fresh stream.
            if (table[index] == null || table[index].getState() == Player.CLOSED) {
                InputStream in = SoundPlayer.class.getResourceAsStream(names[index]);
                // MIME[t] pairs with TYPES[t]; the audio/midi default holds only if no suffix
                // matches.
                String type = MIME[0];
                for (int t = 0; t < TYPES.length; t++) {
                    if (names[index].endsWith(TYPES[t])) {
                        type = MIME[t];
                    }
                }
                table[index] = Manager.createPlayer(in, type);
                table[index].realize();
            }
            playing = table[index];
            applyLevel();
            playing.start();
        } catch (Exception e) {
        }
    }

    static void applyLevel() {
        if (playing == null) {
            return;
        }
        // Set on every show because each player has its own VolumeControl, which may be absent.
        VolumeControl volume = (VolumeControl) playing.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level);
        }
    }

    /** Stops and frees every player. */
    static void clear() {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (table[i] != null) {
                    table[i].close();
                    table[i] = null;
                }
            }
        }
        table = null;
        playing = null;
    }
}
