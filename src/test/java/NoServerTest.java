/*
 * Binds port 0 to get a free port and closes it at once, so nothing listens there when G4RT-Net
 * points at it. The online ranking request then ends on the error screen (mode 15), and FIRE
 * returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {
    @Test
    public void withNothingListeningTheErrorScreenLeadsBackToTheMenu() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Phone.startToMenu("G4RT-Net: http://localhost:" + port + "/");
        // Opens Online, then its second entry, the online ranking.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(15);
        assertEquals("Error", GameScreen.screenTitle);
        assertEquals("Could not reach the ranking server.", String.join(" ", GameScreen.textLines));
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
    }
}
