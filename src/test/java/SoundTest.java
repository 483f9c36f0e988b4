import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class SoundTest {
    /** A sound entry is played only with the sound on and not locked; volume 0 turns it off. */
    @Test
    public void soundFollowsTheOptions() throws Exception {
        OptionsTest.toOptions();
        Method play = GameCanvas.class.getDeclaredMethod("processInput", int.class);
        play.setAccessible(true);
        SoundPlayer.clear();
        play.invoke(null, 2);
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
        assertFalse(GameCanvas.debugMode);
        play.invoke(null, 2);
        assertNull(SoundPlayer.table);
    }
}
