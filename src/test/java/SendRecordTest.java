/*
 * Queues one server answer with a score of 5 by Low and plays 300 ticks with the network on,
 * keeping the default name Player. A new top local score leads from the list to the New record
 * offer (mode 22). FIRE there sends it and shows the online ranking (mode 18) with the player's
 * row first, above Low.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class SendRecordTest {
    private final RankingServer server;

    public SendRecordTest() throws Exception {
        server = new RankingServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aNewTopScoreIsOfferedAndFireSendsItAndShowsTheRanking() throws Exception {
        server.answer("ID=0\nscore=5\nnick=Low\npubId=0\npubView=0\npubAction=0\nbye");
        Phone.startToMenu("G4RT-Net: http://localhost:" + server.port() + "/");
        int score = Phone.playAndQuit(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        // -5 is the key HighScoreTest calls KEY_FIRE; it accepts the name as typed.
        Phone.press(-5);
        Phone.waitFor(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor(22);
        assertEquals("New record", GameScreen.screenTitle);
        Phone.press(Phone.FIRE);
        Phone.waitFor(18);
        assertArrayEquals(new String[] {"Player", "Low"}, GameScreen.recordNames);
        assertArrayEquals(new String[] {"" + score, "5"}, GameScreen.recordScores);
        assertEquals(0, GameScreen.newRecordIndex);
    }
}
