/*
 * Picks the second language on the Language page inside Settings and checks that it is saved and
 * that the page redraws in German. After a restart, the sound question also appears in German.
 * Last, it writes a string file whose two-byte count is 200, and all 200 strings must load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void aChosenLanguageIsSavedReloadsStringsAndCommandsAndIsKeptAfterARestart() throws Exception {
        Phone.startToMenu();
        // Settings is the third main menu entry and Language the third entry of Settings, which
        // opens page 6.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, GameScreen.menuIndex);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Language", "English", "Deutsch")));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.record("NoName")[2]);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Sprache", "English", "Deutsch", "Wählen", "Zurück")));

        Phone.restart();
        Phone.waitFor(10);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Ton einschalten?", "Ja", "Nein")));

        // A string file of 200 strings: the low byte of its count is above 127.
        byte[] file = new byte[2 + 200];
        // Only the low byte of the count is set, high byte first; read as a signed Java byte it
        // would be -56, so this checks that it is read unsigned.
        file[1] = (byte) 200;
        Files.write(Paths.get("target/test-classes/many.str"), file);
        assertEquals(200, GameResources.loadStrings("many").length);
    }
}
