/*
 * A Russian locale in the JAD gives the main menu a fifth entry whose first value is 17 and which
 * shows the placeholder publication. Opening it reaches mode 30 with its title, text and logo. The
 * second long of the Code store's newest record then reads 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void withARussianLocaleTheMenuOffersThePublicationAndItsScreenCountsTheView() throws Exception {
        Phone.startToMenu("Locale: ru");
        assertEquals(17, GameScreen.menuTable[0][4][0]);
        assertTrue(Phone.shown().contains("Placeholder game"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(30);
        assertEquals("Placeholder game", GameScreen.screenTitle);
        assertTrue(String.join(" ", GameScreen.textLines).startsWith("This is a placeholder publication"));
        assertNotNull(GameScreen.logoImage);
        DataInputStream code = new DataInputStream(new ByteArrayInputStream(Phone.record("Code")));
        // The first long is skipped; only the second one counts the view.
        code.readLong();
        assertEquals(1, code.readLong());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(7);
    }
}
