/*
 * Holds app-wide shared objects behind one lazily created instance: media players, activity
 * intents, dialog fragments, alert dialogs, handlers, the vibrator, download tasks and the alarm
 * model being edited. Most getters create their object on the first call and return that same
 * object afterward, so every caller sees and changes the same state. A few getters instead replace
 * their object on each call: the alert dialog builders, the general dialog, and a delete-alarm
 * fragment that is already added. getAlarmModel builds a default alarm when none is cached and
 * counts down, in preferences, warnings about a missing default tone. Toast27 queues toasts on a
 * shared handler so that on newer Android versions they appear one after another.
 */
package com.caldatra.basealarmclock;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;

public class SingletonHelper {

    /**
     * An instance field, but because getInstance hands out one object, it acts as the single
     * shared download task.
     */
    private DownloadDirectoryAsyncTask downloadDirectoryAsyncTask;
    private static DownloadDirectoryContents downloadDirectoryContents;
    private static DialogFragmentDeleteAlarm dialogFragmentDeleteAlarm;
    private static Handler handlerVolume;
    private static Handler handlerBrightness;
    private static Handler handlerSnooze;
    private static Handler handlerWakeLock;
    private static Handler handlerVibrate;
    private static Handler loadHandler;
    private static Handler loadHandlerLandscape;
    private static Handler handlerToast;
    /**
     * End time, in epoch milliseconds, of the last toast queued by Toast27. It starts at class
     * load and never moves backward.
     */
    private static long toastTimeDone = System.currentTimeMillis();
    private Vibrator vibrator;
    private static Intent detailsActivity, alarmScreen, loadScreen, loadScreenLandscape, snoozeIntent;
    private static PendingIntent snoozePendingIntent;
    private static AlarmModel alarmModel;
    private static MediaPlayer mPlayerDetailsScreen, mPlayerAlarmScreen;
    private AlertDialog alertDialogGeneral;
    private static AlertDialog.Builder alertDialogBuilderDeleteAlarm;
    private AlertDialog.Builder alertDialogBuilderGeneral;
    private static DialogFragmentWarning dialogFragmentWarning;
    private static DialogFragmentMainBirdsOrOther dialogFragmentMainBirdsOrOther;
    private static DialogFragmentEnglishDeviceOrOther dialogFragmentEnglishDeviceOrOther;
    private static DialogFragmentOtherMedia dialogFragmentOtherMedia;
    private static DialogFragmentOtherLanguage dialogFragmentOtherLanguage;
    private static DialogFragmentBirdSongs dialogFragmentBirdSongs;
    private static DialogFragmentStreaming dialogFragmentStreaming;
    private static DialogFragmentBackgroundDrawablesFiles dialogFragmentBackgroundDrawablesFiles;
    /**
     * These are boxed so that null can mean "not set yet". The getters below fill in their
     * defaults on the first read.
     */
    private static Double alarmScreeniVolume, alarmScreenDeltaVolume, alarmScreenBrightness;
    private static float[] hsvArray;
    private static int loadProgress;
    private static int loadCount;
    private static String warningMessage="Warning!";
    private static boolean installStarted;
    /**
     * This field is package-visible and starts at Long.MAX_VALUE. No code in this class changes
     * it.
     */
    static long snoozeTimeMillis=Long.MAX_VALUE;
    private static boolean vibrate;


    private SingletonHelper() {
        //The private constructor prevents instantiation outside of class.
        downloadDirectoryAsyncTask=null;

    }
    /**
     * Creates the instance on the first call and returns that same object afterward. The instance
     * fields (download task, general dialog and builder, vibrator) live on it, while the static
     * fields are shared no matter which instance is used.
     */
    static SingletonHelper getInstance() {
        if ( sInstance == null ) {
            sInstance = new SingletonHelper();
        }
        return sInstance;
    }
    private static SingletonHelper sInstance;

    public String getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    public Boolean getInstallStartedState() {
        return installStarted;
    }

    public void setInstallStartedState(boolean stateBool) {
        installStarted=stateBool;
    }

    /**
     * If a task is already cached, the arguments are ignored. Call
     * updateDownloadDirectoryAsyncTask to point an existing task at new values.
     */
    public DownloadDirectoryAsyncTask getDownloadDirectoryAsyncTask(Context myContext, String path, File localFilesDir, String directoryStringURL, File directoryTextFile, String LogTag, String downloadType) {
        //A single task is reused to avoid duplication of identical download processes
        if (downloadDirectoryAsyncTask ==null) {
            downloadDirectoryAsyncTask = new DownloadDirectoryAsyncTask(myContext,path,localFilesDir, directoryStringURL, directoryTextFile,LogTag,downloadType);
        }
        return downloadDirectoryAsyncTask;
    }


    public DownloadDirectoryAsyncTask updateDownloadDirectoryAsyncTask(Context myContext, String path, File localFilesDir, String directoryStringURL, File directoryTextFile, String LogTag, String downloadType) {
        //A single task is reused to avoid duplication of identical download processes
        if (downloadDirectoryAsyncTask ==null) {
            downloadDirectoryAsyncTask = new DownloadDirectoryAsyncTask(myContext,path,localFilesDir, directoryStringURL, directoryTextFile,LogTag,downloadType);
        } else {
            // Reuses the same task object and passes the new arguments into it through
            // updateFields rather than creating a second task.
            downloadDirectoryAsyncTask.updateFields(myContext,path,localFilesDir, directoryStringURL, directoryTextFile,LogTag,downloadType);
        }
        return downloadDirectoryAsyncTask;
    }

    /**
     * Every caller gets the same player, so state set by one caller, such as a data source or
     * playback, is seen by the next caller.
     */
    public MediaPlayer getMediaPlayerDetailsScreen() {
        if (mPlayerDetailsScreen==null) {
            mPlayerDetailsScreen=new MediaPlayer();
        }
        return mPlayerDetailsScreen;
    }

    public MediaPlayer getMediaPlayerAlarmScreen() {
        if (mPlayerAlarmScreen==null) {
            mPlayerAlarmScreen=new MediaPlayer();
        }
        return mPlayerAlarmScreen;
    }

    /**
     * The context passed on the first call fixes the Intent's component, and later contexts are
     * ignored. Any extras a caller adds stay on the shared Intent.
     */
    public Intent getDetailsActivity(Context myContext) {
        if (detailsActivity==null) {
            detailsActivity = new Intent(myContext,AlarmDetailsActivity.class);
        }
        return detailsActivity;
    }

    public Intent getAlarmScreen(Context myContext) {
        if (alarmScreen==null) {
            alarmScreen = new Intent(myContext,AlarmScreen.class);
        }
        return alarmScreen;
    }

    /**
     * Returns true until getAlarmScreen has been called once. Nothing in this class clears the
     * cached Intent afterward.
     */
    public boolean isAlarmScreenNull() {
        if (alarmScreen == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the cached model if one is set. Otherwise it builds a default alarm that is enabled
     * and repeats on all seven days.
     */
    public static AlarmModel getAlarmModel(Context myContext) {
        if (alarmModel==null) {
            alarmModel = new AlarmModel();

            Calendar alarmTime = Calendar.getInstance();
            HelperFunctions helper = new HelperFunctions(myContext);
            // The flag depends only on the first element of getUserID(). Remainders 0 or 1, and
            // any negative remainder, keep the current time; remainders 2 or 3 move the time 70
            // seconds ahead. For example, a value of 6 gives 6 % 4 = 2, so the alarm is set 70 s
            // from now.
            boolean fixForBuggy = (helper.getUserID()[0] % 4) < 2;
            if (!fixForBuggy) {
                alarmTime.setTimeInMillis(System.currentTimeMillis() + 70000);
            }

            // Only the hour and minute are kept, so the seconds of the chosen time are dropped.
            alarmModel.timeHour = alarmTime.get(Calendar.HOUR_OF_DAY);
            alarmModel.timeMinute = alarmTime.get(Calendar.MINUTE);
            alarmModel.repeatWeekly = true;
            // Indices 0 through 6 cover all seven days.
            alarmModel.setRepeatingDay(0, true);
            alarmModel.setRepeatingDay(1, true);
            alarmModel.setRepeatingDay(2, true);
            alarmModel.setRepeatingDay(3, true);
            alarmModel.setRepeatingDay(4, true);
            alarmModel.setRepeatingDay(5, true);
            alarmModel.setRepeatingDay(6, true);
            alarmModel.alarmBackground = "None";
            alarmModel.alarmTitle = null;


            alarmModel.isEnabled = true;


            File songFile;
            String myString = myContext.getString(R.string.default_song_1);
            try {
                // getExternalFilesDir returns null when external storage is unavailable. The
                // NullPointerException from calling toString on it is caught, and the asset path
                // is used instead.
                String pathStart = myContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString() + "//" + myContext.getString(R.string.local_folder_name) + "//";
                songFile = new File(pathStart+myString);
            } catch (NullPointerException npe) {
                String pathStart = "file:///android_asset/sounds/";
                songFile = new File(pathStart+myString);
            }
            // This existence check decides whether the missing-tone warning and counter logic
            // below runs.
            if (songFile.exists()) {
                Uri defaultSong = Uri.fromFile(songFile);
                alarmModel.alarmTone = defaultSong;
            } else {



                SharedPreferences pref = myContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Seeds the counter at 5 the first time a tone is found missing.
                if (!pref.contains("MissingFileAsksLeft")) {
                    editor.putInt("MissingFileAsksLeft",5);
                    editor.commit();
                }
                int missingFileAsksLeft = pref.getInt("MissingFileAsksLeft",5);
                String ending = "";
                // Warnings appear only while the counter is positive and installationComplete is
                // true; otherwise the counter stays unchanged. For example, a counter of 5 shows
                // the warning with 5 and the plural ending, then stores 4. At 1 the ending is
                // empty, and once the counter reaches 0 no more warnings appear.
                if (missingFileAsksLeft>0) {
                    if (pref.getBoolean("installationComplete",false)) {
                        if (missingFileAsksLeft>1) {
                            ending = "s";
                        }
                        // The same long toast is queued five times. On API 27 and later, Toast27
                        // spaces them 3500 ms apart, so the warning stays on screen for about 17.5
                        // s.
                        Toast27(myContext, myContext.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+" "+String.valueOf(missingFileAsksLeft)+" "+myContext.getString(R.string.more_time)+ending+".", Toast.LENGTH_LONG);
                        Toast27(myContext, myContext.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+" "+String.valueOf(missingFileAsksLeft)+" "+myContext.getString(R.string.more_time)+ending+".", Toast.LENGTH_LONG);
                        Toast27(myContext, myContext.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+" "+String.valueOf(missingFileAsksLeft)+" "+myContext.getString(R.string.more_time)+ending+".", Toast.LENGTH_LONG);
                        Toast27(myContext, myContext.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+" "+String.valueOf(missingFileAsksLeft)+" "+myContext.getString(R.string.more_time)+ending+".", Toast.LENGTH_LONG);
                        Toast27(myContext, myContext.getString(R.string.Warning_Default_Alarm_Tone_1_is_missing)+" "+String.valueOf(missingFileAsksLeft)+" "+myContext.getString(R.string.more_time)+ending+".", Toast.LENGTH_LONG);
                        editor.putInt("MissingFileAsksLeft",(missingFileAsksLeft-1));
                        // commit writes synchronously, so the decremented count is stored before
                        // the method goes on.
                        editor.commit();
                    }
                }
                String pathStart = "file:///android_asset/sounds/";
                File defaultFile = new File(pathStart+myContext.getString(R.string.default_song_1));
                Uri defaultSong = Uri.fromFile(defaultFile);
                alarmModel.alarmTone = defaultSong;

            }
            // These lines set the final tone, title and background whichever branch ran above. The
            // file checks therefore affect only the warning and the counter.
            Uri defaultSong = Uri.parse("Random Daily Song");
            alarmModel.alarmTone = defaultSong;
            alarmModel.alarmTitle = myContext.getString(R.string.Random_Daily_Song);
            alarmModel.alarmBackground = "Random Daily Background";
        }
        return alarmModel;
    }

    public static void deleteAlarmModel() {
        //Clears the cached alarm model, including the default built here
        alarmModel= null;
    }

    /**
     * Replaces the cached model, and the next getAlarmModel call returns this object as is.
     * Passing null makes the next call build a new default.
     */
    public static void setAlarmModel(AlarmModel model) {
        alarmModel=model;
    }

    /**
     * Each of these dialog fragment getters keeps one fragment for the life of the process, so
     * showing it again reuses the same object and its fields.
     */
    public static DialogFragmentMainBirdsOrOther getDFMainSound() {
        if (dialogFragmentMainBirdsOrOther==null) {
            dialogFragmentMainBirdsOrOther=new DialogFragmentMainBirdsOrOther();
        }
        return dialogFragmentMainBirdsOrOther;
    }

    public static DialogFragmentWarning getDFWarning() {
        if (dialogFragmentWarning==null) {
            dialogFragmentWarning=new DialogFragmentWarning();
        }
        return dialogFragmentWarning;
    }

    public static DialogFragmentEnglishDeviceOrOther getDFEnglishDeviceOrOther() {
        if (dialogFragmentEnglishDeviceOrOther ==null) {
            dialogFragmentEnglishDeviceOrOther=new DialogFragmentEnglishDeviceOrOther();
        }
        return dialogFragmentEnglishDeviceOrOther;
    }

    public static DialogFragmentOtherMedia getDFOther() {
        if (dialogFragmentOtherMedia ==null) {
            dialogFragmentOtherMedia =new DialogFragmentOtherMedia();
        }
        return dialogFragmentOtherMedia;
    }

    public static DialogFragmentOtherLanguage getDFOtherLanguage() {
        if (dialogFragmentOtherLanguage ==null) {
            dialogFragmentOtherLanguage =new DialogFragmentOtherLanguage();
        }
        return dialogFragmentOtherLanguage;
    }

    public static DialogFragmentBirdSongs getDFBirdSongs() {
        if (dialogFragmentBirdSongs ==null) {
            dialogFragmentBirdSongs =new DialogFragmentBirdSongs();
        }
        return dialogFragmentBirdSongs;
    }

    public static DialogFragmentStreaming getDFStreaming() {
        if (dialogFragmentStreaming ==null) {
            dialogFragmentStreaming =new DialogFragmentStreaming();
        }
        return dialogFragmentStreaming;
    }

    public static DialogFragmentBackgroundDrawablesFiles getDFBackGroundDrawables() {
        if (dialogFragmentBackgroundDrawablesFiles ==null) {
            dialogFragmentBackgroundDrawablesFiles =new DialogFragmentBackgroundDrawablesFiles();
        }
        return dialogFragmentBackgroundDrawablesFiles;
    }

    /**
     * A fragment that reports isAdded is dismissed and replaced with a new one, so the returned
     * fragment is never one that is added at that moment. A fragment that is not added is reused.
     */
    public static DialogFragmentDeleteAlarm getDialogFragmentDeleteAlarm() {
        if (dialogFragmentDeleteAlarm==null) {
            dialogFragmentDeleteAlarm=new DialogFragmentDeleteAlarm();
        } else {
            if (dialogFragmentDeleteAlarm.isAdded()) {
                dialogFragmentDeleteAlarm.dismiss();
                dialogFragmentDeleteAlarm = new DialogFragmentDeleteAlarm();
            }
        }
        return dialogFragmentDeleteAlarm;
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing object with
     * its original context and path.
     */
    public static DownloadDirectoryContents getDownloadDirectoryContents(Context context, String localDirectoryFilePath){
        //This Singleton prevents two of these from running at the same time
        if (downloadDirectoryContents ==null)
            downloadDirectoryContents =new DownloadDirectoryContents(context, localDirectoryFilePath);
        return downloadDirectoryContents;
    }

    /**
     * Both branches create a fresh builder, so each call returns a new builder for the given
     * context and drops the previous one.
     */
    public AlertDialog.Builder getAlertDialogBuilderDeleteAlarm(Context myContext) {
        if (alertDialogBuilderDeleteAlarm==null) {
            alertDialogBuilderDeleteAlarm  = new AlertDialog.Builder(myContext);
        } else {
            alertDialogBuilderDeleteAlarm  = new AlertDialog.Builder(myContext);
        }
        return alertDialogBuilderDeleteAlarm;
    }

    /**
     * Works like the delete-alarm builder getter: each call returns a new builder.
     */
    public AlertDialog.Builder getAlertDialogBuilderGeneral(Context myContext) {
        if (alertDialogBuilderGeneral==null) {
            alertDialogBuilderGeneral  = new AlertDialog.Builder(myContext);
        } else {
            alertDialogBuilderGeneral  = new AlertDialog.Builder(myContext);
        }
        return alertDialogBuilderGeneral;
    }

    /**
     * At most one general dialog is tracked. The previous dialog is dismissed before a new one is
     * created from the given builder, and any exception from dismissing is swallowed. The new
     * dialog is not shown here.
     */
    public AlertDialog getAlertDialogGeneral(AlertDialog.Builder myBuilder) {
        if (alertDialogGeneral==null) {
            alertDialogGeneral = myBuilder.create();
        } else {
            try {
                alertDialogGeneral.dismiss();
            } catch (Exception r) {
                //don't crash if dismissed twice
            }
            alertDialogGeneral=myBuilder.create();
        }
        return alertDialogGeneral;
    }

    /**
     * The defaults are 0.0 for iVolume, 1.0 for delta volume and 0.09 for brightness. Setting null
     * restores the default on the next read.
     */
    public Double getiVolume() {
        if (alarmScreeniVolume ==null) {
            alarmScreeniVolume=0.0d;
        }
        return alarmScreeniVolume;

    }
    public Double getDeltaVolume() {
        if (alarmScreenDeltaVolume ==null) {
            alarmScreenDeltaVolume=1.0d;
        }
        return alarmScreenDeltaVolume;
    }

    public Double getBrightness() {
        if (alarmScreenBrightness == null) {
            alarmScreenBrightness = 0.09d;
        }
        return alarmScreenBrightness;
    }

    public void setiVolume(Double volume){
        alarmScreeniVolume =volume;
    }

    public void setDeltaVolume(Double deltaVolume) {
        alarmScreenDeltaVolume =deltaVolume;
    }

    public static void setBrightness(Double brightness) {
        alarmScreenBrightness =brightness;
    }

    /**
     * new Handler() binds to the Looper of the thread that makes the first call, so that thread
     * must have a Looper. Later callers get the same handler whatever thread they run on.
     */
    public static Handler getHandlerVolume() {
        if (handlerVolume==null) {
            handlerVolume =new Handler();
        }
        return handlerVolume;
    }

    public static Handler getHandlerBrightness() {
        if (handlerBrightness==null) {
            handlerBrightness =new Handler();
        }
        return handlerBrightness;
    }

    public static Handler getHandlerSnooze() {
        if (handlerSnooze==null) {
            handlerSnooze =new Handler();
        }
        return handlerSnooze;
    }

    public static Handler getHandlerReleaseWakeLock() {
        if (handlerWakeLock==null) {
            handlerWakeLock =new Handler();
        }
        return handlerWakeLock;
    }

    public static Handler getHandlerVibrate() {
        if (handlerVibrate==null) {
            handlerVibrate =new Handler();
        }
        return handlerVibrate;
    }

    /**
     * Every call overwrites all three entries with hue 225, saturation 1 and value 0. This
     * includes an array passed in through setHsvArray, because that same array object is written
     * to.
     */
    public static float[] getHsvArray() {
        //Resets the shared array to the default HSV color and returns it
        if (hsvArray==null) {
            hsvArray=new float[3];
        }
        hsvArray[0]=225;
        hsvArray[1]=1f;
        hsvArray[2]=0f;


        return hsvArray;
    }

    /**
     * Stores the caller's array by reference, so a later getHsvArray call resets its contents.
     */
    public static void setHsvArray(float[] input) {
        hsvArray=input;
    }

    /**
     * Plain shared load-progress values; this class only stores and returns them.
     */
    public static void setLoadProgress(int input) {
        loadProgress=input;
    }

    public static int getLoadProgress() {
        return loadProgress;
    }

    public static void setLoadCount(int input) {
        loadCount=input;
    }

    public static int getLoadCount() {
        return loadCount;
    }


    public static Handler getHandlerLoadScreen() {
        if (loadHandler==null) {
            loadHandler =new Handler();
        }
        return loadHandler;
    }

    /**
     * Below API 27 the toast is shown at once. On API 27 and later it is posted to the shared
     * toast handler, timed to start when the previously queued toast ends, and the end time is
     * then advanced by this toast's length.
     */
    public static void Toast27(Context myContext, String myMessage, int length) {
        //From API 27 on, toasts are scheduled one after another instead of being shown at once
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O_MR1) {

            // A failure to show the toast is logged and reported through sendHit. A failure while
            // reporting is swallowed too, so this branch does not throw.
            try {
                Toast.makeText(myContext, myMessage, length).show();
                return;
            } catch (Exception t) {
                try {

                    MainLogger.debugLog("SingletonHelper.Toast27","Problem showing Toast!", Log.WARN);
                    HelperFunctions helper = new HelperFunctions(myContext);
                    helper.sendHit("DownloadDirectoryIntentService","Problem Showing Toast", t.toString(),"SingletonHelper.Toast27","Uri 1","Uri 2","d","d2",0.123f,0.456f);
                    return;

                } catch (Exception q) {
                    return;
                }
            }

        }

        // For example, with an idle queue at time T, three LONG toasts in a row get delays of 0,
        // 3500 and 7000 ms and leave toastTimeDone at T+10500. A SHORT toast queued next waits
        // until T+10500.
        toastTimeDone=Math.max(System.currentTimeMillis(),toastTimeDone);
        MainLogger.debugLog("SingletonHelper.Toast27","Scheduling toast at "+toastTimeDone, Log.INFO);
        long delay = toastTimeDone-System.currentTimeMillis();
        Handler myHandler = getHandlerToast();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(myContext, myMessage, length).show();
                } catch (Exception t) {
                    try {
                        MainLogger.debugLog("SingletonHelper.Toast27","Problem showing Toast!", Log.WARN);
                        HelperFunctions helper = new HelperFunctions(myContext);
                        helper.sendHit("DownloadDirectoryIntentService","Problem Showing Toast", t.toString(),"SingletonHelper.Toast27","Uri 1","Uri 2","d","d2",0.123f,0.456f);
                    } catch (Exception q) {

                    }
                }
                MainLogger.debugLog("SingletonHelper.Toast27","Logged toast at "+System.currentTimeMillis(), Log.INFO);
            }
        }, delay);

        // Any length value other than Toast.LENGTH_LONG is counted as 2000 ms.
        int toastMilliseconds=2000; // for Toast.LENGTH_SHORT
        if (length==Toast.LENGTH_LONG) {
            toastMilliseconds=3500;     // for Toast.LENGTH_LONG
        }
        toastTimeDone+=toastMilliseconds;

    }

    public static Handler getHandlerToast() {
        if (handlerToast==null) {
            handlerToast =new Handler();
        }
        return handlerToast;
    }

    public static Handler getHandlerLoadScreenLandscape() {
        if (loadHandlerLandscape==null) {
            loadHandlerLandscape =new Handler();
        }
        return loadHandlerLandscape;
    }

    /**
     * The vibrator is fetched from the first context given and then reused. setVibrator can
     * replace it; setting null makes the next call fetch it again.
     */
    public Vibrator getVibrator(Context myContext) {
        if (vibrator==null) {
            vibrator=(Vibrator)myContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return vibrator;
    }


    public  void setVibrator(Vibrator newVibrator){
        vibrator=newVibrator;
    }

    /**
     * A plain stored flag; nothing in this class reads it.
     */
    public boolean getVibrate() {
        return vibrate;
    }
    public void setVibrate(boolean newVibrate){
        vibrate=newVibrate;
    }

}
