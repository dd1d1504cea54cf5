/*
 * Wires the MIDlet lifecycle to one shared instance: the constructor creates it and calls am(),
 * the first startApp shows it and starts one thread running it, and later resume and pause calls
 * forward to its showNotify and hideNotify only while c.ab is true.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
    public static App az;
    public static c d_;
    public static boolean dz;
    public static boolean dy;
    public static boolean dx;

    public App() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (Exception ex) { }

        App.az = this;
        App.dx = false;
        App.dz = false;
        App.dy = false;
        App.d_ = new c(0);
        App.d_.am();
    }

    public void startApp() throws MIDletStateChangeException {
        // First start: show the canvas and launch its thread once
        if (!App.dy) {
            App.dy = true;
            c.ab = true;
            Display.getDisplay(this).setCurrent(App.d_);
            new Thread(App.d_).start();
        }
        if (c.ab) {
            App.d_.showNotify();
        }
    }

    public void pauseApp() {
        if (c.ab) {
            App.d_.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // dx only records that destruction was requested; this method stops no thread and changes
        // no display.
        App.dx = true;
    }
}
