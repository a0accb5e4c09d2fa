package com.caldatra.basealarmclock;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Runs the download job that DownloadDirectoryContents schedules: it hands the job's extras to
 * DownloadDirectoryIntentService and starts it. The service does the work, so the job itself ends
 * at once.
 */
public class DownloadJobService extends JobService {

    private static boolean jobServiceOn = false;

    /**
     * True from a job's start until DownloadDirectoryIntentService broadcasts its completion.
     */
    public static boolean isJobServiceOn(Context context) {
        return jobServiceOn;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        MainLogger.debugLog("DJS.onStartJob", "(Job) Job started!", Log.INFO);
        jobServiceOn = true;
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                jobServiceOn = false;
                broadcastManager.unregisterReceiver(this);
                MainLogger.debugLog("DJS.onReceive", "(Job) Download done, success: " + intent.getBooleanExtra("isSuccess", false), Log.INFO);
            }
        }, new IntentFilter("MyBroadcastRcvr"));

        PersistableBundle extras = params.getExtras();
        Intent intent = new Intent(this, DownloadDirectoryIntentService.class);
        intent.putExtras(new Bundle(extras));
        // The job stores the skip flag as a string; the service reads a boolean.
        intent.putExtra(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP, Boolean.parseBoolean(extras.getString(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
