package com.caldatra.basealarmclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Random;

/**
 * sendHit is a plain stand-in for the analytics service, which is not rebuilt here: it only logs
 * the hit through MainLogger.
 */
public class HelperFunctions {

    static final String MyPREFS_UserIDKey = "userIDKey";

    private Context mContext;

    public HelperFunctions(Context context) {
        mContext = context;
    }

    /**
     * The first element is this installation's own random number, made on the first call and kept
     * in MyPrefs.
     */
    public long[] getUserID() {
        SharedPreferences pref = mContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        if (!pref.contains(MyPREFS_UserIDKey)) {
            pref.edit().putLong(MyPREFS_UserIDKey, new Random().nextLong()).commit();
        }
        return new long[]{pref.getLong(MyPREFS_UserIDKey, 0)};
    }

    public void sendHit(String category, String action, String label, String screen, String dimension1, String dimension2, String dimension3, String dimension4, float metric1, float metric2) {
        MainLogger.debugLog("HelperFunctions.sendHit", category + " | " + action + " | " + label + " | " + screen + " | " + dimension1 + " | " + dimension2 + " | " + dimension3 + " | " + dimension4 + " | " + metric1 + " | " + metric2, Log.INFO);
    }
}
