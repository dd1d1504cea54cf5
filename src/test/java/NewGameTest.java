import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLeadsToPlayWhereFireLiftsTheRiderAndTrickKeysScore() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(9);
        assertEquals("New game", GameScreen.screenTitle);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        assertEquals(0, PlayScreen.level);
        assertEquals(4, PlayScreen.lives);
        assertEquals(1209, PlayScreen.timeLeft);

        // 2, 4, 8 and 6 start a spin, a kick, a flip and a grab; 0 waits for the lip.
        assertEquals(Arrays.asList(3, 10, 8, 9), Phone.ride(200, 50, 52, 56, 54).subList(0, 4));
        // A lip alone lifts the rider to 56; FIRE on the walls lifts him higher.
        assertTrue(Phone.peak > 60);
        Phone.await("a rise above the lip", Phone::idleAndRisingAboveTheLip);
        Phone.press(50, 48);
        assertEquals(3, PlayScreen.currentAction);
        assertEquals(11, PlayScreen.pendingAction);

        int time = PlayScreen.timeLeft;
        Phone.ride(100);
        assertEquals(time - 100, PlayScreen.timeLeft);
        assertTrue(PlayScreen.bankedScore > 0);
        assertEquals(4, PlayScreen.lives);

        // 0 in the tick that takes the rider over the lip: a hand plant there.
        PlayScreen rider = new PlayScreen();
        Phone.await("the tick before the lip", () -> !rider.isAirborne() && PlayScreen.currentAction == 0
                && Math.abs(PlayScreen.angle + PlayScreen.angularSpeed) > 60);
        Phone.press(48);
        assertEquals(11, PlayScreen.currentAction);
    }
}
