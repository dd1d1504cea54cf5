import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator headless, as the emulator starts it, and drives it by
 * keys. Each test class runs in a JVM of its own, since the program keeps its state in statics.
 */
public final class Phone {
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SOFT_RIGHT = -7;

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
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), lines);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "App", "--propertiesjad", jad.getPath()});
    }

    /** Starts the MIDlet and answers "Enable sound?" with FIRE, which leads to the main menu. */
    public static void startToMenu(String... properties) throws Exception {
        start(properties);
        waitFor(10);
        press(FIRE);
        waitFor(7);
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; mode " + PlayScreen.gameMode);
            }
            sleep(5);
        }
    }

    /** Waits until the screen of the given mode is set up and has had a tick. */
    public static void waitFor(int mode) {
        await("mode " + mode, () -> PlayScreen.gameMode == mode && PlayScreen.nextState < 0 && PlayScreen.resultCode > 0);
    }

    /** Presses a key between two ticks, lets one tick read it, then releases it. */
    public static void press(int key) {
        int tick = PlayScreen.resultCode;
        await("a tick", () -> PlayScreen.resultCode != tick);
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

    /** Lets the game loop run for the given number of ticks. */
    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            int tick = PlayScreen.resultCode;
            await("a tick", () -> PlayScreen.resultCode != tick);
        }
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
