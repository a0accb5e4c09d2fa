/*
 * Runs a one-shot vibration off the main thread. The constructor fetches the vibrator service and
 * stores the pattern, and doInBackground plays it once with repeat index -1.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

public class VibrateAlarm extends AsyncTask {

    Context mContext;
    Vibrator vibrator;
    long[] pattern;


    VibrateAlarm(Context context, long[] mPattern){

        mContext=context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        pattern=mPattern;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        vibrator.vibrate(pattern, -1);
        return null;

    }

}
