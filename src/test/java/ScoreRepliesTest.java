/*
 * Checks how the score screen treats server replies, calling its private methods by reflection on
 * its one instance. The phone is started once for the whole class. Each test starts a ScoreServer
 * on port 0 and points the screen's address at that port before any request. One test sends a name
 * with nothing listening; the other classifies a list, a taken name and an error reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRepliesTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = HighScoreScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(Phone.field(HighScoreScreen.class, "instance"), args);
    }

    static int classify(String reply) throws Exception {
        return (Integer) call("classify", new Class<?>[] {String.class}, reply);
    }

    /** With no server, the name sent after a won level gets the no-reply message; 5 closes it and the results follow. */
    @Test
    public void missingServerGivesTheNoReplyMessage() throws Exception {
        ScoreServer gone = ScoreServer.start(0);
        // Stopping at once leaves the assigned port with no server, so the request after the win
        // gets no reply.
        gone.stop();
        ScoreTableTest.usePort(gone.port());
        ScoreTableTest.openAfterWin(300);
        // Key 5 types A and # sends it as the name.
        Phone.press(53);
        Phone.press(35);
        String noReply = HighScoreScreen.tables[5][0];
        Phone.waitFor("the no-reply message", () -> ScoreTableTest.lines() != null && String.join(" ", ScoreTableTest.lines()).contains(noReply));
        // No reply leaves the rank at -1.
        assertEquals(-1, HighScoreScreen.lastRank);
        Phone.press(53);
        Phone.waitFor("the results", () -> GameCanvas.gameState == 14);
    }

    /** The stand-in's replies as the screen classifies them: a list, a taken name, a malformed request. */
    @Test
    public void errorRepliesAreClassified() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            ScoreTableTest.usePort(server.port());
            Class<?>[] request = {String.class, boolean.class, int.class, int.class};
            // A first request under a free name returns the list, class 0.
            assertEquals(0, classify((String) call("requestScores", request, "ZED", true, 5, 0)));
            // the same name again as a new player: taken
            assertEquals(1, classify((String) call("requestScores", request, "ZED", true, 7, 0)));
            String[] strings = (String[]) Phone.field(HighScoreScreen.class, "strings");
            // Extra characters on the address make the request malformed; ISO-8859-1 keeps one
            // char per reply byte for decodeHex.
            byte[] reply = (byte[]) call("download", new Class<?>[] {String.class}, strings[0] + "XYZ");
            String decoded = (String) call("decodeHex", new Class<?>[] {String.class}, new String(reply, "ISO-8859-1"));
            assertTrue(decoded.startsWith("ERROR"));
            assertEquals(2, classify(decoded));
        } finally {
            server.stop();
        }
    }
}
