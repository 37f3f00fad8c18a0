/*
 * Thin wrappers over android.util.Log. error logs at error level under the tag "sea" by default,
 * and String.valueOf turns a null message into the text "null".
 */
package com.galnolio.sea;

import android.util.Log;

/**
 * The SDK's log, through android.util.Log.
 */
public class Logger {

    private static final String TAG = "sea";

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(Throwable t) {
        error(TAG, t);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
