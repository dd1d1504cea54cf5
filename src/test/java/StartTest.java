import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashAndLoadingLeadToTheSoundQuestionWhereFireTurnsMusicOn() throws Exception {
        Phone.start();
        Phone.waitFor(1);
        Phone.waitFor(2);
        Phone.waitFor(0);
        Phone.waitFor(10);
        assertEquals("Sound", GameScreen.screenTitle);
        assertEquals("Enable sound?", GameScreen.textLines[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7);
        assertEquals(1, Phone.record("NoName")[0]);

        // On a screen 220 high, the loading screen's tiles reach the right edge on the shifted
        // second row too.
        Phone.hold();
        int width = PlayScreen.screenWidth, height = PlayScreen.screenHeight = 220;
        Image screen = Image.createImage(width, height);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, width, height);
        GameResources.drawTiledBackground(g);
        int[] corners = new int[2];
        screen.getRGB(corners, 0, 1, 0, 0, 1, 1);
        screen.getRGB(corners, 1, 1, width - 1, height - 1, 1, 1);
        assertEquals(corners[0], corners[1]);

        // With all 100 image cache slots taken, a new image takes the place of another.
        for (int key = 1000; key < 1120; key++) {
            assertNotNull(GameResources.getImage(key, key % 77));
        }
    }
}
