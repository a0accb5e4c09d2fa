package com.caldatra.basealarmclock;

import android.util.Log;

/**
 * Writes the app's debug messages to the Android log.
 */
public class MainLogger {

    /**
     * priority is one of android.util.Log's levels, e.g. Log.INFO (4) or Log.WARN (5).
     */
    public static void debugLog(String tag, String message, int priority) {
        Log.println(priority, tag, message);
    }

    public static void debugPrintStackTrace(Exception e) {
        Log.println(Log.WARN, "MainLogger", Log.getStackTraceString(e));
    }
}
