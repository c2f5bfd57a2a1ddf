package com.bridevia.classes;

import android.util.Log;

/**
 * The app's log: every caught exception and every script sent to a page goes to android.util.Log.
 */
public class Logs {
    public static void add(String tag, Exception ex) {
        Log.e(tag, String.valueOf(ex), ex);
    }

    public static void add(String tag, String message) {
        Log.i(tag, message);
    }
}
