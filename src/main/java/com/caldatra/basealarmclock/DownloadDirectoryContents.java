/*
 * Starts a one-time download of image and sound files unless an earlier sync was recorded in
 * preferences. download picks an image resolution folder from the larger screen dimension, builds
 * the directory-listing URLs and local target folders, and then hands them either to a persisted
 * JobScheduler job on Lollipop and newer, or to an AsyncTask from SingletonHelper on older
 * devices. The context passed in is cast to Activity for the display and the UI-thread toast, so
 * it must be an Activity.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadDirectoryContents {

    static HttpURLConnection urlConnection;
    private String fileNameTarget;
    private String webPageImageBaseUrl;
    private String webPageSoundBaseUrl;
    private String webPageName;
    DownloadDirectoryAsyncTask downloadDirectoryAsyncTask;

    /**
     * Preference keys; only DownloadSyncDatePref is checked here, and its mere presence means
     * files were synced.
     */
    static final String UnknownHostWarningCountPref = "unknownHostWarningCountKey";
    public static final String DownloadSyncDatePref = "downloadSyncDateKey";
    public static final String AssetsInstalledOKPref = "assetsInstalledOKKey";

    /**
     * Static, so each new instance overwrites the preference file name used by every instance.
     */
    static String MyPREFERENCES;

    Handler handlerOnPageLoad = new Handler();

    Context mContext;

    int index;

    boolean skip = false;
    String messageString = "Toast";

    /**
     * Fixed job id; scheduling again with the same id replaces any pending job with that id.
     */
    static int JOB_ID = 152;

    public DownloadDirectoryContents(Context context, String prefName) {
        mContext = context;
        MyPREFERENCES = prefName;
    }

    /**
     * Reads messageString when it runs, so the text must be set before it is posted.
     */
    Runnable runnableToast = new Runnable() {
        public void run() {
            SingletonHelper.Toast27(mContext, messageString, Toast.LENGTH_SHORT);
        }
    };

    public void download( final boolean flagShowMessage ) {

        MainLogger.debugLog("DDC.download", "(Job) Download Called!", Log.INFO);
        // Reset on every call so a skip from an earlier call does not carry over.
        skip = false;
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // Any stored sync value, whatever it holds, counts as a completed sync and ends the call.
        if (sharedPreferences.contains(DownloadSyncDatePref)) {
            //Files were synced before, skip syncing.

            if (flagShowMessage) {
                messageString = mContext.getString(R.string.Files_currently_up_to_date);
                ((Activity) mContext).runOnUiThread(runnableToast);
            }
            MainLogger.debugLog("DDC.download", "(Job) Install OK, skipping!", Log.INFO);
            skip = true;
            return;
        }

        Point size = new Point();
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        int wallpaperWidth;
        int wallpaperHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            wallpaperHeight = size.y;
            wallpaperWidth = size.x;
        } else {
            wallpaperHeight = display.getHeight(); // deprecated
            wallpaperWidth = display.getWidth();  // deprecated
        }
        // Example: a 1080x2340 screen gives 2340 and the res2560 folder; 1080x1920 gives 1920,
        // which is not above 1920, so res1920; 720x1280 gives res1280.
        final int maxDim = Math.max(wallpaperHeight, wallpaperWidth);

        if (maxDim > 1920) {
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res2560/";
        } else if (maxDim > 1280) {
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res1920/";
        } else {
            webPageImageBaseUrl = mContext.getString(R.string.download_target_images) + "res1280/";
        }

        MainLogger.debugLog("DDC.download", "(Job) Install Got Here!", Log.INFO);



        webPageName = "directoryContents.php";



        webPageSoundBaseUrl = mContext.getString(R.string.download_target_sounds);



        String webPageImageUrl = webPageImageBaseUrl+webPageName;
        // Images go under the app's external pictures directory and sounds under its music
        // directory, both in the same named subfolder.
        File pathImage = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "//" + mContext.getString(R.string.local_folder_name) + "//");

        String webPageSoundUrl = webPageSoundBaseUrl+webPageName;
        File pathSound = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + mContext.getString(R.string.local_folder_name) + "//");



        SingletonHelper sHelper = SingletonHelper.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Avoids scheduling a second job while the download job service is already running.
            if (!DownloadJobService.isJobServiceOn(mContext)) {

                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("maxDim", maxDim);
                bundle.putString(DownloadDirectoryIntentService.URL_PICTURES_INPUT, webPageImageUrl);
                bundle.putString(DownloadDirectoryIntentService.FILE_PICTURES_OUTPUT, pathImage.toString());
                bundle.putString(DownloadDirectoryIntentService.URL_SOUNDS_INPUT, webPageSoundUrl);
                bundle.putString(DownloadDirectoryIntentService.FILE_SOUNDS_OUTPUT, pathSound.toString());
                bundle.putString(DownloadDirectoryIntentService.WEBPAGE_IMAGE_BASE_URL, webPageImageBaseUrl);
                bundle.putString(DownloadDirectoryIntentService.WEBPAGE_SOUND_BASE_URL, webPageSoundBaseUrl);
                // Always "false" here, because a true skip returned earlier.
                bundle.putString(DownloadDirectoryIntentService.DOWNLOAD_INTENT_SKIP, Boolean.toString(skip));


                ComponentName serviceName = new ComponentName(mContext, DownloadJobService.class);
                // An override deadline of 1 ms lets the job run almost at once, and persisting
                // keeps it scheduled across reboots.
                JobInfo.Builder jobBuilder = new JobInfo.Builder(JOB_ID, serviceName)
                        .setOverrideDeadline(1)
                        .setPersisted(true)
                        .setExtras(bundle);

                JobInfo jobInfo = jobBuilder.build();
                JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                scheduler.schedule(jobInfo);

                MainLogger.debugLog("DDC.download", "(Job) JobScheduler Scheduled!", Log.INFO);
            } else {
                MainLogger.debugLog("DDC.download", "(Job) Job Service is Already On!", Log.INFO);
            }
        } else {
            // The task comes from SingletonHelper, which receives the same URLs and folders as the
            // job extras.
            downloadDirectoryAsyncTask = sHelper.updateDownloadDirectoryAsyncTask(mContext, webPageImageUrl, pathImage, webPageSoundUrl, pathSound, webPageImageBaseUrl, webPageSoundBaseUrl);

            AsyncTask.Status status  = downloadDirectoryAsyncTask.getStatus();
            // Only a task that is not running is executed; a task that already finished throws on
            // a second execute, which the catch reports instead of crashing.
            if (status != AsyncTask.Status.RUNNING) {
                MainLogger.debugLog("DDC.download", "(Job) download Called Starting Download!", Log.INFO);
                try {
                    downloadDirectoryAsyncTask.execute(skip);
                } catch (Exception e) {
                    HelperFunctions helperFunctions = new HelperFunctions(mContext);
                    helperFunctions.sendHit("AlarmListActivity", "Caught multiple Async Execution crash.", e.toString(), "DownloadDirectoryContents.download", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                }
            } else {
                MainLogger.debugLog("DDC.download", "(Job) Download already started!", Log.INFO);
            }
        }

    }

}
