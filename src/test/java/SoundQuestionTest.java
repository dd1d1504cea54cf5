/*
 * On the sound question (mode 10), the right soft key replaces the FIRE used by startToMenu. The
 * main menu (mode 7) follows with music off in byte 0 of both the record buffer and the NoName
 * store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundQuestionTest {
    @Test
    public void theRightSoftKeyTurnsMusicOffAndLeadsToTheMainMenu() throws Exception {
        Phone.start();
        Phone.hold();
        Phone.waitFor(10);
        assertTrue(Phone.shown().containsAll(java.util.Arrays.asList("Enable sound?", "Yes", "No")));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(7);
        assertEquals(0, PlayScreen.recordBuffer[0]);
        assertEquals(0, Phone.record("NoName")[0]);
    }
}
