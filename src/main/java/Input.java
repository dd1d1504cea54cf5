/*
 * A full-screen Canvas that drives the game loop. run calls tick roughly every 100 ms while the
 * app is visible and active. tick steps the current screen, drops a key the step consumed,
 * switches screens when Game.nextScreen is set, and repaints synchronously. Key events are turned
 * into game actions in Game.lastKey and Game.softKey. initialize must run first to set up Game and
 * the first screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Input extends Canvas implements CommandListener, Runnable {
	public static Game screen;
	public static boolean active;
	public static boolean restoreNeeded;

	public Input() {
	}

	public void commandAction(Command c, Displayable d) {
	}

	public void hideNotify() {
		App.hidden = true;
		GameView.stopCurrentSound();
	}

	public void showNotify() {
		App.hidden = false;
		// Modes 4, 5 and 6 are the ones changeScreen builds as Game(0), so only they are flagged
		// to restore after the canvas was hidden.
		if(Game.screenMode == 4 || Game.screenMode == 5 || Game.screenMode == 6) {
			restoreNeeded = true;
		}

	}

	public void keyReleased(int key) {
		Game.lastKey = 0;
	}

	// Maps a raw key code to a game action; digit keys 2/4/6/8/5 act as directions and fire.
	public final int mapKeyCode(int keyCode) {
		int mapped = 0;
		try {
			mapped = getGameAction(keyCode);
		} catch (Exception ignored) {
		}

		// Game action 8 is Canvas.FIRE; key -10 reporting it is discarded.
		if(mapped == 8 && keyCode == -10) {
			mapped = 0;
		}
        
        // Digits, # and * keep their raw codes, and then 2/8/4/6 and 5 or -6 override them.
        // Example: key 52 first maps to 52, then to Canvas.LEFT.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42)
            mapped = keyCode;
        
        if (keyCode == 50) mapped = Canvas.UP;
        if (keyCode == 56) mapped = Canvas.DOWN;
        
        if (keyCode == 52) mapped = Canvas.LEFT;
        if (keyCode == 54) mapped = Canvas.RIGHT;
        
        if (!(keyCode != 53 && keyCode != -6)) mapped = Canvas.FIRE;
        
        if (keyCode == -7) mapped = -7;
        
        // Keys with no mapping fall back to the raw code.
        if (mapped != 0) return mapped;
        
        return keyCode;
	}

	public void keyPressed(int key) {
		// Presses are dropped while a screen change is pending, so they can't leak into the next
		// screen.
		if(Game.nextScreen >= 0) return;
		Game.rawKey = key;
		int k = mapKeyCode(key);
		int s = k;
		Game.lastKey = k;
		Game.softKey = s;
	}

	public final void renderFrame(Graphics g) {
		// The layout is fixed on the first paint: drawing height 208, with the play area ending
		// one small-font line plus 2 pixels above that.
		if(Game.baseY == 0) {
			Game.screenWidth = getWidth();
			Game.baseY = 208;
			Game.screenHeight = Game.baseY - (Game.smallFontHeight + 2);
		}

		g.setFont(Game.defaultFont);
		g.setClip(0, 0, Game.screenWidth, Game.baseY);
		if(screen != null) {
			screen.render(g);
		}

		// The soft key bar starts just below the play area, with commands[0] drawn at the left and
		// commands[1] at the right.
		int barY = Game.screenHeight + 1 - 0;
		g.setClip(0, barY, getWidth(), getHeight() - barY);
		g.setFont(Game.smallFont);
		if(Game.commands != null && Game.commands[0] != null) {
			g.setColor(16777215);
			GameView.drawOutlinedString(g, Game.commands[0].getLabel(), 0 + 3, barY + 2 - 1 - 0,
					Graphics.LEFT | Graphics.TOP, 16282904, 0);
		}

		if(Game.commands != null && Game.commands[1] != null) {
			int labelWidth = Game.defaultFont.stringWidth(Game.commands[1].getLabel()) + 6;
			g.setColor(16777215);
			GameView.drawOutlinedString(g, Game.commands[1].getLabel(), getWidth() - 3,
					barY + 2 - 1 - 0, Graphics.RIGHT | Graphics.TOP, 16282904, 0);
		}

		g.setClip(0, 0, Game.screenWidth, Game.baseY);
	}

	public void paint(Graphics g) {
		renderFrame(g);
	}

	public final void tick() {
		Game.spareCounter++;
		// The key is saved so a new press arriving during step is not cleared.
		int key = Game.softKey;
		screen.step();
		// a key pressed during the step stays for the next tick
		if(Game.softKey == key) Game.softKey = 0;
		if(Game.nextScreen >= 0) {

			if(Game.screenMode == 0) {
				// Leaving screen mode 0 frees two of its frame images.
				GameView.releaseImage(GameView.frameInfo[121][0]);
				GameView.releaseImage(GameView.frameInfo[107][0]);
			}

			changeScreen();
		}

		repaint();
		serviceRepaints();
	}

	public void run() {
		System.currentTimeMillis();

		long frameStart = System.currentTimeMillis();

		while(!App.destroyed) {
			if(!App.hidden && active) {
				tick();
				// wait out the rest of the 100 ms frame
				if(!App.destroyed) {
					// Busy-waits until 100 ms after the frame start; the first check also ends the
					// wait if the clock goes backwards.
					while(frameStart <= System.currentTimeMillis()
							&& 100L + frameStart > System.currentTimeMillis()) {
						Thread.yield();
					}
				}

				frameStart = System.currentTimeMillis();
			}

			Thread.yield();

			try {
				// Sleeps 10 ms on every pass, even while paused, so a hidden or inactive game
				// doesn't spin.
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}

		// Reached only after App.destroyed is set, for example by requesting screen 20.
		GameView.stopCurrentSound();
		
		App.instance.notifyDestroyed();
	}

	/**
	 * Input and the frame counter are cleared so the new screen starts with no pending key.
	 * onStart is called on the outgoing screen before it is replaced.
	 */
	public final void changeScreen() {
		Game.lastKey = 0;
		Game.softKey = 0;
		Game.spareCounter = 0;
		if(Game.nextScreen == 20) {
			App.destroyed = true;
		} else {
			if(screen != null) {
				screen.onStart();
			}

			Game.screenMode = Game.nextScreen;
			Game.nextScreen = -1;
			if(Game.screenMode != 4 && Game.screenMode != 5 && Game.screenMode != 6) {
				screen = new MenuScreen();
				GameView.phase = 0;
			} else {
				screen = new Game(0);
			}

			screen.initialize();
		}
	}

	public final void initialize() {
		setFullScreenMode(true);
		Game.init();
		// Screen 1 is the first screen, built through the same path as every later change.
		Game.nextScreen = 1;
		changeScreen();
	}

	public Input(int mode) {
		this();
	}
}
