import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void aChosenLanguageIsSavedReloadsStringsAndCommandsAndIsKeptAfterARestart() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, GameScreen.menuIndex);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Language", "English", "Deutsch")));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.record("NoName")[2]);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Sprache", "English", "Deutsch", "Wählen", "Zurück")));

        Phone.restart();
        Phone.waitFor(10);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Ton einschalten?", "Ja", "Nein")));
    }
}
