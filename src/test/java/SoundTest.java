import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

import org.junit.Test;

public class SoundTest {
    /** A sound entry is played only with the sound on and not locked; volume 0 turns it off. */
    @Test
    public void soundFollowsTheOptions() throws Exception {
        Device.notes = new Vector<>();
        System.setProperty("javax.sound.midi.Synthesizer", "#notes");
        OptionsTest.toOptions();
        Method play = GameCanvas.class.getDeclaredMethod("playSound", int.class);
        play.setAccessible(true);
        SoundPlayer.clear();
        // each sound is heard, also after the one before has ended and closed its player
        for (int sound : new int[] {2, 3, 2}) {
            Device.notes.clear();
            play.invoke(null, sound);
            Phone.waitFor("the note of sound " + sound, () -> Device.notes.contains(60 + 2 * sound));
            Phone.waitFor("the end of sound " + sound, () -> SoundPlayer.table[sound].getState() == Player.CLOSED);
        }
        assertNotNull(SoundPlayer.table);
        assertEquals("/2.mid", SoundPlayer.names[2]);
        // the sound lock (third row) stops the sound and keeps it off
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        assertNull(SoundPlayer.table);
        play.invoke(null, 2);
        assertNull(SoundPlayer.table);
        // unlocked again, then volume 0 (the first row, one step right from 100) is sound off
        Phone.press(53);
        Phone.press(50);
        Phone.press(50);
        Phone.press(54);
        assertFalse(GameCanvas.soundOn);
        play.invoke(null, 2);
        assertNull(SoundPlayer.table);
    }

    /**
     * The audio device of this test (listed in META-INF/services, none while notes is null): a
     * synthesizer that keeps the note of each note-on it is sent.
     */
    public static class Device extends MidiDeviceProvider {
        static List<Integer> notes;
        static final MidiDevice.Info INFO = new MidiDevice.Info("notes", "test", "", "") {
        };

        public MidiDevice.Info[] getDeviceInfo() {
            return notes == null ? new MidiDevice.Info[0] : new MidiDevice.Info[] {INFO};
        }

        public MidiDevice getDevice(MidiDevice.Info info) {
            Receiver keep = new Receiver() {
                public void send(MidiMessage message, long time) {
                    if (message.getStatus() == ShortMessage.NOTE_ON) {
                        notes.add(((ShortMessage) message).getData1());
                    }
                }

                public void close() {
                }
            };
            return (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Synthesizer.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                return type == Receiver.class ? keep : type == MidiDevice.Info.class ? INFO
                        : type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            });
        }
    }
}
