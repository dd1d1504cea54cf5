/*
 * On a fresh store, the local high scores open through the Online page with DOWN, FIRE, FIRE. The
 * list (mode 19) has no names and shows the empty table text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocalScoresTest {
    @Test
    public void anEmptyLocalTableSaysSo() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor(19);
        assertEquals(0, GameScreen.recordNames.length);
        assertTrue(Phone.shown().contains("No scores yet"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
    }
}
