package com.caldatra.basealarmclock;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen shown when the alarm goes off. It vibrates once through VibrateAlarm when it opens.
 */
public class AlarmScreen extends Activity {

    /** Off and on times in ms: wait 0, then three 800 ms pulses 400 ms apart. */
    static final long[] VIBRATE_PATTERN = {0, 800, 400, 800, 400, 800};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VibrateAlarm(this, VIBRATE_PATTERN).execute();
    }
}
