/*
 * Lets the user pick the alarm's tone from two dialogs and keeps the shared AlarmModel and the
 * on-screen title in step. onCreate shows the current title from the AlarmModel that
 * SingletonHelper holds, and wires each button to show the dialog fragment SingletonHelper hands
 * out. A dialog's yes callback comes back here and goes through setAlarmTone, which writes the Uri
 * and title into that same AlarmModel and the label. The no callbacks change nothing.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the alarm's tone title; its buttons open the two sound pickers, whose choice is set on
 * the alarm.
 */
public class AlarmDetailsActivity extends Activity implements DialogFragmentBirdSongs.YesNoListener, DialogFragmentStreaming.YesNoListener {

    /**
     * Assigned in onCreate, before either dialog can be opened, because setAlarmTone writes to it.
     */
    private TextView textAlarmTone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);

        textAlarmTone = findViewById(R.id.textAlarmTone);
        textAlarmTone.setText(SingletonHelper.getAlarmModel(this).alarmTitle);

        findViewById(R.id.buttonBirdSongs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingletonHelper.getDFBirdSongs().show(getFragmentManager(), "DialogFragmentBirdSongs");
            }
        });
        findViewById(R.id.buttonStreaming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingletonHelper.getDFStreaming().show(getFragmentManager(), "DialogFragmentStreaming");
            }
        });
    }

    /**
     * Both pickers end here, so the model and the label match whichever source the tone came from.
     */
    private void setAlarmTone(Uri uri, String songTitle) {
        AlarmModel alarmModel = SingletonHelper.getAlarmModel(this);
        alarmModel.alarmTone = uri;
        alarmModel.alarmTitle = songTitle;
        textAlarmTone.setText(songTitle);
    }

    @Override
    public void onYesBirdSongs(Uri uri, String songTitle) {
        setAlarmTone(uri, songTitle);
    }

    @Override
    public void onNoBirdSongs() {
    }

    @Override
    public void onYesStreaming(Uri alarmToneStream, String songTitle) {
        setAlarmTone(alarmToneStream, songTitle);
    }

    @Override
    public void onNoStreaming() {
    }
}
