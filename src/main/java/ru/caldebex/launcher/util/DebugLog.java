/*
 * Sends every message to android.util.Log under one tag, with one method per level; log writes at
 * the verbose level. The class holds no state, so callers create an instance per message.
 */
package ru.caldebex.launcher.util;

import android.util.Log;

/**
 * The launcher's log, under the tag launcher_debug.
 */
public class DebugLog {
    private static final String TAG = "launcher_debug";

    public void info(String message) {
        Log.i(TAG, message);
    }

    public void warn(String message) {
        Log.w(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }
}
