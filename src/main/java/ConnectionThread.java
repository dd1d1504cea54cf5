/*
 * A thread whose state lives in shared static fields. The constructor stores the label. run resets
 * status to 0, appends a colon to the label, then sets status to 1.
 */
import java.io.IOException;

import javax.microedition.io.Connection;

public class ConnectionThread extends Thread {

    public static int status;
    public static String label;

    public ConnectionThread(String label, String unused) {
        ConnectionThread.label = label;
    }

    public final void run() {
        new StringBuffer().append("").append(label).toString();
        Connection connection = null;
        status = 0;
        label = new StringBuffer().append(label).append(":").toString();
        try {
            status = 1;
        } catch (Throwable t) {
            t.toString();
            status = 2;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
