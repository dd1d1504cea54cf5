/*
 * Checks the main menu entries and soft key labels, then opens Settings after three downs and one
 * up. The right soft key returns from Settings with the cursor still on entry 2. Exit asks first:
 * its Cancel returns to the menu at entry 4. Confirming sets next state 20 and marks App
 * destroyed, and the test waits until MicroEmulator holds no context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void pagesOpenAndCloseOnTheirEntryAndExitAsksBeforeItEndsTheMidlet() throws Exception {
        Phone.startToMenu();
        assertTrue(Phone.shown().containsAll(Arrays.asList("New game", "Online", "Settings", "Help", "Exit", "Select", "Back")));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(2, GameScreen.selectedIndex);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.menuIndex);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Settings", "Music: on", "About", "Language")));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuIndex);
        assertEquals(2, GameScreen.selectedIndex);

        // From Settings at index 2, two downs reach Exit at index 4.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shown().containsAll(Arrays.asList("Exit", "Cancel")));
        // The second option of the confirmation cancels, and the menu returns with the cursor
        // still on Exit.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, GameScreen.menuIndex);
        assertEquals(4, GameScreen.selectedIndex);
        assertEquals(7, PlayScreen.gameMode);

        // The first FIRE asks again and the second, on the first option, confirms.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(20, PlayScreen.nextState);
        assertTrue(App.destroyed);
        Phone.await("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(App.instance) == null);
        assertNull(MIDletBridge.getMIDletContext(App.instance));
    }
}
