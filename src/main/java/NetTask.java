/*
 * Thread that keeps a label and status in static fields. run appends a colon to the label and sets
 * status to 1; status 2 is set only if that assignment throws.
 */
import java.io.IOException;

import javax.microedition.io.Connection;

public class NetTask extends Thread {
	public static int status;
	public static String label;

	public NetTask(String text, String ignored) {
		label = text;
	}

	public final void run() {
		new StringBuffer().append("").append(label).toString();
		Connection connection = null;
		status = 0;
		label = new StringBuffer().append(label).append(":").toString();

		try {
			status = 1;
		} catch (Throwable e) {
			e.toString();
			status = 2;
		}

		if (connection != null)
			try {
				connection.close();
			} catch (IOException e) {
			}
	}
}
