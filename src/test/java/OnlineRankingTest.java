/*
 * Starts a RankingServer on a free port and queues eight answers with scores from 1000 down to 300
 * by R0 to R7. It stores Aa with 450 as the top local entry and then opens the online ranking
 * (mode 18). The list keeps the top three rows and then shows a window around the player's own
 * row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

public class OnlineRankingTest {
    private final RankingServer server;

    public OnlineRankingTest() throws Exception {
        server = new RankingServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theTopLocalEntryIsSentAndTheRankingShowsThePlayersOwnRowAtItsRank() throws Exception {
        for (int i = 0; i < 8; i++) {
            server.answer("ID=0\nscore=" + (1000 - 100 * i) + "\nnick=R" + i + "\npubId=0\npubView=0\npubAction=0\nbye");
        }
        Phone.startToMenu("G4RT-Net: http://localhost:" + server.port() + "/");
        // 0x24 and 0xF4 are the name and score slots of the first local entry; later entries
        // follow 26 and 6 bytes apart.
        PlayScreen.writeStringAt("Aa", 0x24);
        PlayScreen.writeIntAt(450, 0xF4);
        PlayScreen.saveRecord();

        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(18);
        assertEquals("Online ranking", GameScreen.listTitle);
        // 450 ranks seventh among the nine scores; with rankSplit 3 the top three rows stay, and
        // rank 4 (R3 at 700) falls outside the window.
        assertArrayEquals(new String[] {"1", "2", "3", "5", "6", "7", "8", "9"}, GameScreen.recordRanks);
        assertArrayEquals(new String[] {"R0", "R1", "R2", "R4", "R5", "Aa", "R6", "R7"}, GameScreen.recordNames);
        assertEquals("450", GameScreen.recordScores[5]);
        // Row 5 is the player's own, Aa at rank 7.
        assertEquals(5, GameScreen.newRecordIndex);
        assertEquals(3, GameData.rankSplit);
        long id = new DataInputStream(new ByteArrayInputStream(Phone.record("Code"))).readLong();
        assertEquals(9, id);

        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
    }
}
