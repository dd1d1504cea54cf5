import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingLeadToTheSoundQuestionWhereFireTurnsMusicOn() throws Exception {
        Phone.start();
        Phone.waitFor(1);
        Phone.waitFor(2);
        Phone.waitFor(0);
        Phone.waitFor(10);
        assertEquals("Sound", GameScreen.titleText2);
        assertEquals("Enable sound?", GameScreen.textLines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        assertEquals(1, Phone.record("NoName")[0]);
    }
}
