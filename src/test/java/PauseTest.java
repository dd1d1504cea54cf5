/*
 * Rides 150 ticks and pauses with the right soft key (mode 3). Twenty ticks in the pause menu cost
 * neither time nor score. Hiding and showing the canvas also reaches the pause menu. There, the
 * second entry toggles music, the third opens Help, and the fourth quits through mode 23 to game
 * over.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theRightSoftKeyOrHidingThePhonePausesAndThePauseMenuResumesTogglesMusicHelpsAndExits() throws Exception {
        Phone.startToMenu();
        Phone.newGame();
        Phone.ride(150, 50, 52, 56, 54);
        // Banked and pending points are summed, so points moving from one to the other still
        // compare equal.
        int score = PlayScreen.bankedScore + PlayScreen.bonusPending;
        int time = PlayScreen.timeLeft;

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(3);
        assertEquals("Pause", PlayScreen.getString(GameScreen.menuTitle));
        Phone.ticks(20);
        Phone.press(Phone.FIRE);
        Phone.waitFor(6);
        // Only one tick of play time is lost across pause and resume; the twenty ticks in the
        // pause menu did not run the clock.
        assertEquals(time - 1, PlayScreen.timeLeft);
        assertEquals(score, PlayScreen.bankedScore + PlayScreen.bonusPending);

        App.canvas.hideNotify();
        App.canvas.showNotify();
        Phone.hold();
        Phone.waitFor(3);

        Phone.press(Phone.DOWN, Phone.FIRE);
        // Music goes off in the buffer and in the saved record, and the next FIRE turns it back
        // on.
        assertEquals(0, PlayScreen.recordBuffer[0]);
        assertEquals(0, Phone.record("NoName")[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.record("NoName")[0]);

        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(11);
        assertEquals("Help", GameScreen.screenTitle);
        Phone.press(Phone.FIRE);
        Phone.waitFor(3);

        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(23);
        Phone.press(Phone.FIRE);
        Phone.waitFor(16);
        assertEquals("Game over", GameScreen.screenTitle);
    }
}
