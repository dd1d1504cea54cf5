import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, as the emulator starts it, and drives it by
 * keys. Each test class runs in a JVM of its own, since the program keeps its state in statics;
 * its record stores are files in a folder of its own under target/, which outlive a restart.
 * After hold(), the test is the game's clock: each tick is one call of GameCanvas.tickFrame.
 */
public final class Phone {
    public static final int FIRE = 53, UP = 50, DOWN = 56, SOFT_RIGHT = -7;
    private static File jad;
    private static boolean held;
    public static int peak;

    static {
        try {
            System.setProperty("user.home", Files.createTempDirectory(new File("target").toPath(), "phone").toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet with the built JAD, each "Key: value" replacing or adding a property. */
    public static void start(String... properties) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File("target/halfpipe.jad").toPath())) {
            boolean replaced = false;
            for (String p : properties) {
                replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
            }
            if (!replaced) {
                lines.add(line);
            }
        }
        for (String p : properties) {
            lines.add(p);
        }
        jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), lines);
        launch();
    }

    private static void launch() {
        held = false;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "App", "--propertiesjad", jad.getPath()});
    }

    /** Starts the MIDlet, takes over its clock and answers "Enable sound?" with FIRE: the main menu. */
    public static void startToMenu(String... properties) throws Exception {
        start(properties);
        hold();
        waitFor(10);
        press(FIRE);
        waitFor(7);
    }

    /** From the main menu, "New game" and FIRE on its intro: play. */
    public static void newGame() {
        press(FIRE);
        waitFor(9);
        press(FIRE);
        waitFor(4);
    }

    /**
     * Stops the game loop from ticking, so that the test steps the ticks itself. The loop ticks only
     * while GameCanvas.running is set, which startApp does once.
     */
    public static void hold() {
        await("startApp", () -> App.started);
        GameCanvas.running = false;
        sleep(250);
        held = true;
    }

    /** The host destroys the MIDlet; once its loop has ended, it starts the MIDlet again. */
    public static void restart() throws Exception {
        held = false;
        MIDletBridge.getMIDletAccess().destroyApp(true);
        await("the game loop to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
                stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run"))));
        launch();
        hold();
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; mode " + PlayScreen.gameMode);
            }
            if (held && !App.destroyed) {
                App.canvas.tickFrame();
            } else {
                sleep(5);
            }
        }
    }

    /** Waits until the screen of the given mode is set up and has had a tick. */
    public static void waitFor(int mode) {
        await("mode " + mode, () -> PlayScreen.gameMode == mode && PlayScreen.nextState < 0 && PlayScreen.tickCount > 0);
    }

    /** Presses a key between two ticks, lets one tick read it, then releases it. */
    public static void press(int key) {
        if (held) {
            App.canvas.keyPressed(key);
            App.canvas.tickFrame();
            App.canvas.keyReleased(key);
            return;
        }
        int tick = PlayScreen.tickCount;
        await("a tick", () -> PlayScreen.tickCount != tick);
        sleep(30);
        App.canvas.keyPressed(key);
        await("the key to be read", () -> PlayScreen.pendingKey == 0);
        App.canvas.keyReleased(key);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** Runs the given number of ticks. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            App.canvas.tickFrame();
        }
    }

    /**
     * Rides for the given number of ticks as a player would: FIRE while rolling up a wall, and the
     * next of the trick keys once idle and rising above the lip. Returns the actions the keys started;
     * peak keeps the greatest height reached.
     */
    public static List<Integer> ride(int count, int... trickKeys) {
        List<Integer> started = new ArrayList<>();
        PlayScreen rider = new PlayScreen();
        for (int i = 0; i < count && !PlayScreen.lost && !PlayScreen.won; i++) {
            boolean outward = PlayScreen.angle * PlayScreen.angularSpeed > 0;
            if (!rider.isAirborne() && outward && Math.abs(PlayScreen.angle) > 20) {
                press(FIRE);
            } else if (trickKeys.length > 0 && idleAndRisingAboveTheLip()) {
                press(trickKeys[started.size() % trickKeys.length]);
                started.add(PlayScreen.currentAction);
            } else {
                ticks(1);
            }
            peak = Math.max(peak, PlayScreen.power);
        }
        return started;
    }

    /** The rider is in the air, doing no trick, and still rising above the height of the lip. */
    public static boolean idleAndRisingAboveTheLip() {
        return new PlayScreen().isAirborne() && PlayScreen.currentAction == 0 && PlayScreen.verticalSpeed > 0
                && PlayScreen.power >= 40;
    }

    /** Plays a new game for the given ticks, then leaves it through the pause menu: game over. */
    public static int playAndQuit(int ticks) {
        newGame();
        ride(ticks, 50, 52, 56, 54);
        press(SOFT_RIGHT);
        waitFor(3);
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor(23);
        press(FIRE);
        waitFor(16);
        return PlayScreen.bankedScore;
    }

    /** The texts that the current screen and its soft key labels draw. */
    public static List<String> shown() {
        List<String> texts = new ArrayList<>();
        App.canvas.paintFrame(new Graphics() {
            private Font font = Font.getDefaultFont();

            public Font getFont() {
                return font;
            }

            public void setFont(Font font) {
                this.font = font;
            }

            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The newest record of a record store, or null if it has none. */
    public static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
