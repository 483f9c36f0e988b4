import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    static void toOptions() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        // Options is the seventh item of the menu (New game, Play, Buy, Website, Extras, High scores, Options)
        for (int i = 0; i < 6; i++) {
            Phone.press(56);
        }
        Phone.press(53);
    }

    /** Each option takes its new value, the menu stays open and shows it again when reopened. */
    @Test
    public void optionsApplyAndStay() throws Exception {
        toOptions();
        Phone.press(52);
        assertEquals(90, GameCanvas.soundVolume);
        assertEquals(90, SoundPlayer.level);
        Phone.press(56);
        Phone.press(53);
        assertFalse(GameCanvas.vibrate);
        Phone.press(56);
        Phone.press(53);
        assertTrue((Boolean) Phone.field(GameCanvas.class, "soundLocked"));
        // the banner starts on where the phone reports pointer events, as the emulator's does
        Phone.press(56);
        Phone.press(53);
        assertFalse((Boolean) Phone.field(GameCanvas.class, "bannerOn"));
        assertTrue((Boolean) Phone.field(Resources.class, "menuPolling"));
        // back, and Options again: the rows show the values taken
        Phone.press(35);
        Phone.press(53);
        byte[][] rows = (byte[][]) Phone.field(GameCanvas.class, "mainMenuData");
        assertEquals(9, rows[8][2]);
        assertEquals(1, rows[9][2]);
        assertEquals(1, rows[33][2]);
        assertEquals(1, rows[37][2]);
    }

    /** insertByte goes after the last anchor found, first with none; removeValue leaves a missing value. */
    @Test
    public void insertAndRemove() {
        byte[] row = {3, 13, 4};
        assertArrayEquals(new byte[] {3, 13, 7, 4}, GameCanvas.insertByte(row, 7, new int[] {3, 13, 99}));
        assertArrayEquals(new byte[] {7, 3, 13, 4}, GameCanvas.insertByte(row, 7, new int[] {99}));
        assertArrayEquals(new byte[] {7, 3, 13, 4}, GameCanvas.insertByte(row, 7, new int[] {-1}));
        assertArrayEquals(row, GameCanvas.insertByte(row, 13, new int[] {3}));
        assertArrayEquals(new byte[] {3, 4}, GameCanvas.removeValue(row, 13));
        assertArrayEquals(row, GameCanvas.removeValue(row, 8));
    }
}
