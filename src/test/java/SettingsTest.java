/*
 * Opens Settings and presses FIRE on the music entry twice. Byte 0 of NoName's newest record and
 * the entry label go from on to off and back. About (mode 12) shows the version text and returns
 * to Settings. The right soft key, DOWN and FIRE then open Help (mode 11) from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void theMusicEntryCyclesAndSavesRecordByteZeroAndAboutAndHelpShowTheirTexts() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.record("NoName")[0]);
        assertTrue(Phone.shown().contains("Music: off"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.record("NoName")[0]);
        assertTrue(Phone.shown().contains("Music: on"));

        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(12);
        assertEquals("About", GameScreen.screenTitle);
        assertEquals("Half-pipe Version 01.01.01", String.join(" ", GameScreen.textLines));
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        assertEquals(2, GameScreen.menuIndex);

        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(11);
        assertEquals("Help", GameScreen.screenTitle);
        assertTrue(GameScreen.textLines.length > 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
    }
}
