/*
 * Drives the game loop on a MIDP Canvas: run() ticks at most once per 100 ms while the app is
 * visible and running, and tickFrame advances the current screen, carries out any requested state
 * switch, redraws the back buffer through paintFrame and shows it through paint. keyPressed,
 * keyReleased and commandAction turn input into PlayScreen.keyPressed and pendingKey, which the
 * screen reads during onTick. A screen requests a switch by setting PlayScreen.nextState, and
 * switchState then swaps GameScreen and PlayScreen. initCanvas must run before ticking starts so
 * that a screen and the back buffer exist.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener, Runnable {
    public static PlayScreen currentScreen;
    public static Image backBuffer;
    public static boolean running;
    public static Graphics backGraphics;
    /**
     * Set by showNotify when the canvas is shown again during modes 4, 5 or 6, the modes for which
     * switchState builds a PlayScreen.
     */
    public static boolean pauseRequested;
    /**
     * Cleared while paintFrame redraws the back buffer so that paint never copies a half-drawn
     * frame.
     */
    public static boolean bufferReady;

    public GameCanvas() {
    }

    public void commandAction(Command c, Displayable d) {
        // Commands are ignored while a state switch is pending; otherwise soft commands become key
        // codes, so screens handle them like key presses.
        if (PlayScreen.nextState < 0) {
            if (c == PlayScreen.softLeftCmd && PlayScreen.activeCommands[0] != null) {
                PlayScreen.pendingKey = Canvas.FIRE;
            } else if (c == PlayScreen.softRightCmd && PlayScreen.activeCommands[1] != null) {
                PlayScreen.pendingKey = -7;
            } else if (c == PlayScreen.middleCmd && PlayScreen.activeCommands[1] != null) {
                PlayScreen.pendingKey = -7;
            }
        }
    }

    public void hideNotify() {
        // Setting App.hidden stops run() from ticking, because it ticks only while App.hidden is
        // false.
        App.hidden = true;
        GameResources.releaseMusic();
    }

    public void showNotify() {
        App.hidden = false;
        if (PlayScreen.gameMode == 4 || PlayScreen.gameMode == 5 || PlayScreen.gameMode == 6) {
            pauseRequested = true;
        }
    }

    public void keyReleased(int key) {
        PlayScreen.keyPressed = 0;
    }

    /**
     * Maps a raw key to a game action in order: getGameAction first (an exception leaves 0), then
     * digits, '#' and '*' keep their own code, then '2', '8', '4' and '6' become UP 1, DOWN 6,
     * LEFT 2 and RIGHT 5, '5' and -6 become FIRE 8, and -7 stays -7; if nothing matched, the raw
     * key is returned. For example, key 52 passes the digit check as 52 and then becomes 2.
     */
    public final int translateKey(int key) {
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Exception e) {
        }
        if (action == Canvas.FIRE && key == 0) {
            action = 0;
        }
        if ((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
            action = key;
        }
        if (key == Canvas.KEY_NUM2) {
            action = Canvas.UP;
        }
        if (key == Canvas.KEY_NUM8) {
            action = Canvas.DOWN;
        }
        if (key == Canvas.KEY_NUM4) {
            action = Canvas.LEFT;
        }
        if (key == Canvas.KEY_NUM6) {
            action = Canvas.RIGHT;
        }
        if (key == Canvas.KEY_NUM5 || key == -6) {
            action = Canvas.FIRE;
        }
        if (key == -7) {
            action = -7;
        }
        return action != 0 ? action : key;
    }

    public void keyPressed(int key) {
        if (PlayScreen.nextState >= 0) {
            return;
        }
        // rawKey receives the raw code before translation.
        PlayScreen.rawKey = key;
        PlayScreen.keyPressed = translateKey(key);
        PlayScreen.pendingKey = PlayScreen.keyPressed;
    }

    public final void paintFrame(Graphics g) {
        // Screen size is read on the first paint; groundY leaves a strip of label font height plus
        // 2 pixels at the bottom.
        if (PlayScreen.screenHeight == 0) {
            PlayScreen.screenWidth = getWidth();
            PlayScreen.screenHeight = getHeight();
            PlayScreen.groundY = PlayScreen.screenHeight - (PlayScreen.labelFontHeight + 2);
        }
        g.setFont(PlayScreen.baseFont);
        g.setClip(0, 0, PlayScreen.screenWidth, PlayScreen.screenHeight);
        if (currentScreen != null) {
            currentScreen.render(g);
        }
        // Soft key labels go into the strip below groundY
        int viewY = PlayScreen.groundY + 1;
        g.setClip(0, viewY, getWidth(), getHeight() - viewY);
        g.setFont(PlayScreen.labelFont);
        if (PlayScreen.activeCommands != null && PlayScreen.activeCommands[0] != null) {
            g.setColor(16777215);
            GameResources.drawStringAligned(g, PlayScreen.activeCommands[0].getLabel(), 3, viewY + 2, Graphics.TOP | Graphics.LEFT, 16282904, 0);
        }
        if (PlayScreen.activeCommands != null && PlayScreen.activeCommands[1] != null) {
            g.setColor(16777215);
            GameResources.drawStringAligned(g, PlayScreen.activeCommands[1].getLabel(), getWidth() - 3, viewY + 2, Graphics.TOP | Graphics.RIGHT, 16282904, 0);
        }
        // Restores the full-screen clip so later drawing with this Graphics is not confined to the
        // label strip.
        g.setClip(0, 0, PlayScreen.screenWidth, PlayScreen.screenHeight);
    }

    public void paint(Graphics g) {
        // Before initCanvas, or while a redraw is in progress, paint draws nothing.
        if (backBuffer == null || !bufferReady) {
            return;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void tickFrame() {
        // tickCount counts ticks since the last switch; switchState resets it to 0.
        PlayScreen.tickCount++;
        int key = PlayScreen.pendingKey;
        currentScreen.onTick();
        // pendingKey is cleared after onTick, so a press is seen by one tick only; a press that
        // came during onTick is kept for the next tick.
        if (PlayScreen.pendingKey == key) {
            PlayScreen.pendingKey = 0;
        }
        // The switch happens after onTick, so the new screen gets its first tick in the next
        // frame.
        if (PlayScreen.nextState >= 0) {
            switchState();
        }
        if (backBuffer != null) {
            bufferReady = false;
            paintFrame(backGraphics);
            bufferReady = true;
        }
        // serviceRepaints blocks until paint has run, which keeps display updates in step with the
        // ticks.
        repaint();
        serviceRepaints();
    }

    public void run() {
        long start = System.currentTimeMillis();
        int frameCount = 0;
        long lastTickTime = System.currentTimeMillis();
        while (!App.destroyed) {
            if (!App.hidden && running) {
                tickFrame();
                // The wait also ends if the clock reads earlier than lastTickTime, so a backward
                // clock jump cannot stall the loop.
                if (!App.destroyed) {
                    // Each frame lasts at least 100 ms
                    while (lastTickTime <= System.currentTimeMillis() && lastTickTime + 100 > System.currentTimeMillis()) {
                        Thread.yield();
                    }
                }
                lastTickTime = System.currentTimeMillis();
            }
            // The short sleep on every pass stops the loop from spinning while it is paused.
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        GameResources.releaseMusic();
        App.instance.notifyDestroyed();
    }

    /**
     * Clears input and the tick counter; state 20 only sets App.destroyed, which makes run() exit.
     * Any other state calls onIdle on the old screen, moves nextState into gameMode and sets
     * nextState to -1 (no switch pending). It then builds a PlayScreen(0) for modes 4 to 6 and a
     * GameScreen otherwise, and loads its layouts. For example, nextState 5 yields gameMode 5 with
     * a PlayScreen.
     */
    public final void switchState() {
        PlayScreen.keyPressed = 0;
        PlayScreen.pendingKey = 0;
        PlayScreen.tickCount = 0;
        if (PlayScreen.nextState == 20) {
            App.destroyed = true;
            return;
        }
        if (currentScreen != null) {
            currentScreen.onIdle();
        }
        PlayScreen.gameMode = PlayScreen.nextState;
        PlayScreen.nextState = -1;
        if (PlayScreen.gameMode != 4 && PlayScreen.gameMode != 5 && PlayScreen.gameMode != 6) {
            currentScreen = new GameScreen();
        } else {
            currentScreen = new PlayScreen(0);
        }
        currentScreen.loadLayouts();
    }

    /**
     * Requests state 1 and switches right away, which yields a GameScreen. It then allocates a
     * canvas-sized back buffer and draws the first frame; tickFrame calls currentScreen.onTick
     * directly, so this must run first.
     */
    public final void initCanvas() {
        PlayScreen.initialize();
        PlayScreen.nextState = 1;
        switchState();
        backBuffer = Image.createImage(getWidth(), getHeight());
        backGraphics = backBuffer.getGraphics();
        paintFrame(backGraphics);
    }

    public GameCanvas(int i) {
        this();
    }
}
