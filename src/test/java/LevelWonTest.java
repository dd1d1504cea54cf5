/*
 * Rides level 0 for up to 1300 ticks with the four trick keys and expects a win with at least 100
 * banked. It then steps through the level complete screen (mode 17) and the Level 2 intro (mode 8)
 * into play (mode 5). The next level keeps the banked score, adds one life and resets the clock to
 * 1209 ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelWonTest {
    @Test
    public void reachingTheTargetWhenTimeRunsOutLeadsToTheNextLevelWithOneMoreLife() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        Phone.ride(1300, 50, 52, 56, 54);
        assertTrue(PlayScreen.won);
        assertTrue(PlayScreen.bankedScore >= 100);
        int lives = PlayScreen.lives;
        int score = PlayScreen.bankedScore;

        Phone.press(Phone.FIRE);
        Phone.waitFor(17);
        assertEquals("Level complete", GameScreen.screenTitle);
        assertEquals("Score: " + score, GameScreen.textLines[0]);
        assertEquals("Next: level 2", GameScreen.textLines[1]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
        assertEquals("Level 2", GameScreen.screenTitle);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        assertEquals(1, PlayScreen.level);
        assertEquals(lives + 1, PlayScreen.lives);
        assertEquals(score, PlayScreen.bankedScore);
        assertEquals(1209, PlayScreen.timeLeft);
    }
}
