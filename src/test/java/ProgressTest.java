import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest {
    /** Starts the MIDlet in a new JVM on the record store in home; returns its SHOWN line. */
    static String run(File home, String what) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "RestartRun", home.getPath(), what)
                .redirectErrorStream(true).start();
        String shown = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("SHOWN ")) {
                shown = line.substring(6);
            }
        }
        assertEquals(0, p.waitFor());
        return shown;
    }

    /** A restart on the same record store finds the levels, scores and options as they were left. */
    @Test
    public void restartKeepsProgressAndOptions() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        assertEquals("open=1 score1=0 vibrate=true first=18", run(home, "show"));
        run(home, "win");
        assertEquals("open=2 score1=250 vibrate=false first=11", run(home, "show"));
    }

    /** Progress written for another layout (another number of levels) is not read: a new player. */
    @Test
    public void otherLayoutStartsAfresh() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        run(home, "alien");
        assertEquals("open=1 score1=0 vibrate=true first=18", run(home, "show"));
    }

    /** Volume 0 set before a restart keeps the sound off after it: level start makes no player. */
    @Test
    public void volumeZeroStaysOff() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        run(home, "mute");
        assertEquals("players=0", run(home, "level"));
    }
}
