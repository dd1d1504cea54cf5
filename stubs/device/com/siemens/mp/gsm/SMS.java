/*
 * Stand-in for the Siemens handset API (com.siemens.mp.gsm.SMS), which no registry serves: only the
 * member the game calls. There is no phone network here, so every send is refused.
 */
package com.siemens.mp.gsm;

import java.io.IOException;

public class SMS {
    public static int send(String number, String text) throws IOException {
        throw new IOException("no SMS service on this host");
    }
}
