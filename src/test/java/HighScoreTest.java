/*
 * Plays two games to game over and names the first score by multi-tap on the name entry screen
 * (mode 13). It checks the local list (mode 19) after each game. The second game keeps the name
 * Aa, and its shorter ride must rank below the first. After the host destroys and relaunches the
 * MIDlet, both scores still show, ranked 1 and 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {
    private static final int KEY_FIRE = -5, KEY_LEFT = -3;

    @Test
    public void aRankingScoreIsNamedByMultiTapAndKeptSortedAcrossARestart() throws Exception {
        Phone.startToMenu();
        int first = Phone.playAndQuit(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        assertEquals("Player", GameScreen.playerName);
        // Six presses of the left key clear the six letters of the default name Player.
        for (int i = 0; i < 6; i++) {
            Phone.press(KEY_LEFT);
        }
        Phone.press(50, 50, 50, 50); // a, b, c, A
        // While the clock is held no tick runs, so this is real time only; after it, key 50 starts
        // a second letter instead of cycling on from A.
        Phone.sleep(600);
        Phone.press(50, 56); // a, t
        // Key 56 committed the a and began a t, and the left key removes that t, leaving Aa.
        Phone.press(KEY_LEFT);
        assertEquals("Aa", GameScreen.playerName);
        Phone.press(KEY_FIRE);
        Phone.waitFor(19);
        assertArrayEquals(new String[] {"Aa"}, GameScreen.recordNames);
        // A new top score, with the network on, goes on to the offer to send it.
        Phone.press(Phone.FIRE);
        Phone.waitFor(22);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(7);

        int second = Phone.playAndQuit(100);
        Phone.press(Phone.FIRE);
        Phone.waitFor(13);
        Phone.press(KEY_FIRE);
        Phone.waitFor(19);
        assertArrayEquals(new String[] {"Aa", "Aa"}, GameScreen.recordNames);
        assertArrayEquals(new String[] {"" + first, "" + second}, GameScreen.recordScores);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);

        Phone.restart();
        Phone.waitFor(10);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(19);
        assertEquals("High scores", GameScreen.listTitle);
        assertArrayEquals(new String[] {"" + first, "" + second}, GameScreen.recordScores);
        assertArrayEquals(new String[] {"1", "2"}, GameScreen.recordRanks);
    }
}
