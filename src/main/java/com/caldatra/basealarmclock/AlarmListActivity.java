package com.caldatra.basealarmclock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher. Opening it starts a silent media sync; its buttons open the alarm details and
 * start a sync that reports its outcome.
 */
public class AlarmListActivity extends Activity {

    /** Duration, in ms, of one fade of a pulsing tutorial button. */
    static final int PULSE_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);

        findViewById(R.id.buttonAlarmDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SingletonHelper.getInstance().getDetailsActivity(AlarmListActivity.this));
            }
        });
        findViewById(R.id.buttonSyncMedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingletonHelper.getDownloadDirectoryContents(AlarmListActivity.this, "MyPrefs").download(true);
            }
        });

        SingletonHelper.getDownloadDirectoryContents(this, "MyPrefs").download(false);
    }
}
