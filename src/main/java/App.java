/*
 * Wires the MIDlet lifecycle to one shared GameCanvas: the constructor creates it and calls
 * initCanvas(), the first startApp shows it and starts one thread running it, and later resume
 * and pause calls forward to its showNotify and hideNotify only while GameCanvas.running is true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
    public static App instance;
    public static GameCanvas canvas;
    public static boolean hidden;
    public static boolean started;
    public static boolean destroyed;

    public App() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (Exception ex) { }

        App.instance = this;
        App.destroyed = false;
        App.hidden = false;
        App.started = false;
        App.canvas = new GameCanvas(0);
        App.canvas.initCanvas();
    }

    public void startApp() throws MIDletStateChangeException {
        // First start: show the canvas and launch its thread once
        if (!App.started) {
            App.started = true;
            GameCanvas.running = true;
            Display.getDisplay(this).setCurrent(App.canvas);
            new Thread(App.canvas).start();
        }
        if (GameCanvas.running) {
            App.canvas.showNotify();
        }
    }

    public void pauseApp() {
        if (GameCanvas.running) {
            App.canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // destroyed only records that destruction was requested; this method stops no thread and
        // changes no display.
        App.destroyed = true;
    }
}
