// Stand-in for Capacitor's Android runtime class Logger, with only the member this app calls.
package com.getcapacitor;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
        // This always logs, whereas Capacitor's Logger stays silent when the config disables
        // logging.
        Log.d("Capacitor", message);
    }
}
