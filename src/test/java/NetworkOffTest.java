/*
 * With G4RT-Net set to 0, the second main menu entry becomes {30, 19} and reads High scores in
 * place of Online. Choosing it opens the local list (mode 19) directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkOffTest {
    @Test
    public void withTheNetworkOffTheMainMenuOffersTheLocalHighScoresInPlaceOfOnline() throws Exception {
        Phone.startToMenu("G4RT-Net: 0");
        assertArrayEquals(new int[] {30, 19}, GameScreen.menuTable[0][1]);
        assertTrue(Phone.shown().contains("High scores"));
        assertFalse(Phone.shown().contains("Online"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(19);
    }
}
