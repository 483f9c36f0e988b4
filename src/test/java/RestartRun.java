import javax.microedition.rms.RecordStore;

/**
 * One start of the MIDlet in a JVM of its own, on the file record store under the folder given
 * (MicroEmulator keeps it in user.home/.microemulator): args[0] the folder, args[1] what to do.
 * "win" wins level 1 with 250 credits, turns vibration off and leaves through Quit; "alien"
 * writes progress of another layout; "mute" sets the volume to 0 in the options; "level" starts
 * level 1 and prints how many sound players were made; "show" prints what the new start found.
 */
public final class RestartRun {
    public static void main(String[] args) throws Exception {
        try {
            run(args);
        } catch (Throwable e) {
            // the emulator's threads would keep a failed run alive
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void run(String[] args) throws Exception {
        System.setProperty("user.home", args[0]);
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "NET_Lizard"});
        Phone.waitFor("the game thread", () -> GameCanvas.thread != null && GameCanvas.thread.isAlive());
        Phone.toMainMenu();
        Phone.waitFor("the main menu", () -> Boolean.TRUE.equals(Phone.field(Resources.class, "menuPolling")));
        if (args[1].equals("win")) {
            ResultsTest.playLevel(0);
            ResultsTest.win(250);
            while (GameCanvas.gameState == 14) {
                Phone.press(53);
            }
            Phone.closeGoal();
            GameCanvas.vibrate = false;
            // the exit key opens the in-game menu; Quit ends the game
            Phone.press(-7);
            Phone.choose(5);
            Phone.waitFor("the exit", () -> !GameCanvas.thread.isAlive());
        } else if (args[1].equals("alien")) {
            RecordStore store = RecordStore.openRecordStore("NLJEW_pro", true);
            byte[] other = {0, 5, 0, 4};
            store.setRecord(1, other, 0, other.length);
            store.closeRecordStore();
        } else if (args[1].equals("mute")) {
            // Options is the sixth item; one step right from volume 100 is 0
            for (int i = 0; i < 5; i++) {
                Phone.press(56);
            }
            Phone.press(53);
            Phone.press(54);
        } else if (args[1].equals("level")) {
            ResultsTest.playLevel(0);
            Object[] players = SoundPlayer.table == null ? new Object[0] : SoundPlayer.table;
            System.out.println("SHOWN players=" + java.util.Arrays.stream(players).filter(p -> p != null).count());
        } else {
            byte[][] menu = (byte[][]) Phone.field(GameCanvas.class, "mainMenuData");
            System.out.println("SHOWN open=" + Phone.field(GameCanvas.class, "levelCount")
                    + " score1=" + ((int[]) Phone.field(GameCanvas.class, "levelScores"))[0]
                    + " vibrate=" + GameCanvas.vibrate + " first=" + menu[0][0]);
        }
    }
}
