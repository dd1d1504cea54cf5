/*
 * Covers three ends of a game, each checked by the helper on the game over screen (mode 16) by its
 * title and joined text. A 1300-tick ride with no tricks runs the clock to zero with no score.
 * Spins started while falling crash until no lives remain, with time still on the clock. Banking
 * the target on level 7 leads to a bonus round that ends on the congratulations text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLostTest {
    /**
     * The lost flag must already be set; FIRE then leaves play for the game over screen.
     */
    private static void gameOver(String title, String text) {
        assertTrue(PlayScreen.lost);
        Phone.press(Phone.FIRE);
        Phone.waitFor(16);
        assertEquals(title, GameScreen.screenTitle);
        assertEquals(text, String.join(" ", GameScreen.textLines));
    }

    @Test
    public void aLowScoreOrNoLivesLeftEndTheGameAndTheLastLevelEndsWithTheFinalText() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        Phone.ride(1300);
        assertEquals(0, PlayScreen.timeLeft);
        gameOver("Game over", "Your score: 0");
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);

        // Each spin begun on the way down ends in a crash.
        Phone.newGame();
        PlayScreen rider = new PlayScreen();
        while (!PlayScreen.lost) {
            Phone.ride(1);
            // Key 50 starts a spin only while airborne, idle, falling and below the lip height of
            // 40, so each spin is still running when the rider comes down.
            if (rider.isAirborne() && PlayScreen.currentAction == 0 && PlayScreen.verticalSpeed < 0
                    && PlayScreen.power < 40) {
                Phone.press(50);
            }
        }
        assertEquals(0, PlayScreen.lives);
        // Time remains, so this loss came from crashes and not from the clock.
        assertTrue(PlayScreen.timeLeft > 0);
        gameOver("Game over", "Your score: 0");
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);

        // The last level won, the bonus round never is.
        Phone.newGame();
        PlayScreen.level = 7;
        // The banked score already meets the target, so the ride ends in a win however little it
        // scores.
        PlayScreen.bankedScore = PlayScreen.scoreTarget();
        Phone.ride(1300);
        Phone.press(Phone.FIRE);
        Phone.waitFor(17);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
        assertEquals("Last round: score as many points as you can in 2 minutes!", String.join(" ", GameScreen.textLines));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5);
        // The bonus round can only end at game over, here with the final text and a new high
        // score.
        Phone.ride(1300, 50, 52, 56, 54);
        gameOver("Congratulations", "You have completed all the levels! Your score: " + PlayScreen.bankedScore + " A new high score!");
    }
}
