/*
 * Shows a single-choice dialog listing the audio files and folders in the app's music subfolder,
 * with a "Random Daily Song" entry on top, and reports the choice to the hosting activity through
 * YesNoListener. onCreateDialog lists and sorts the file names, maps each to a display name,
 * builds the dialog and registers a local broadcast receiver. Tapping a row stores its index in
 * dialogResult, sets mChosenUri and mSongTitle, and previews the file on the shared MediaPlayer.
 * The Yes button passes the URI and title on, while No and cancel call onNoBirdSongs. onDestroy
 * stops any preview and unregisters the receiver.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogFragmentBirdSongs extends DialogFragment {

    SingletonHelper sHelper = SingletonHelper.getInstance();
    /**
     * Index of the tapped row in the list. 0 is the "Random Daily Song" entry, which is also the
     * starting selection.
     */
    private int dialogResult;
    /**
     * The player comes from SingletonHelper rather than being created here, so a preview started
     * in this dialog plays on that shared instance and has to be stopped explicitly in onDestroy.
     */
    private MediaPlayer mPlayer = sHelper.getMediaPlayerDetailsScreen();
    private File mPath;
    /**
     * Names relative to mPath. Once onCreateDialog has run, index 0 holds the "Random Daily Song"
     * label and index i + 1 holds the i-th sorted file, so it lines up row for row with the
     * displayed names.
     */
    private String[] mFileList;
    private static final String FTYPE1 = ".wav";
    private static final String FTYPE2 = ".mp3";
    private static final String FTYPE3 = ".flac";
    private static final String FTYPE4 = ".ogg";
    private static final String FTYPE5 = ".oga";
    private File mChosenFile;
    private Uri mChosenUri;
    private String mSongTitle;

    public interface YesNoListener {
        void onYesBirdSongs(Uri uri, String songTitle);

        void onNoBirdSongs();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here makes the host fail as soon as it attaches, rather than at the first
        // button press. The later casts of getActivity() to YesNoListener rely on this check.
        if (!(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    /**
     * Only logs each "BroadcastFileDownloaded" intent. It is registered only when songs exist and
     * is unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiverSongDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainLogger.debugLog("DFBirdSongs.BC_RCVR", "Received Broadcast!  File Downloaded!", Log.INFO);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The folder is a named subfolder of the app's external Music directory. java.io.File
        // collapses the doubled separators in the built path.
        mPath = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" + getString(R.string.local_folder_name) + "//");

        if (mPath.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File sel = new File(dir, name);
                    // A name passes if it contains one of the five extensions anywhere in it, or
                    // if it is a directory.
                    return (name.contains(FTYPE1) || name.contains(FTYPE2) || name.contains(FTYPE3) || name.contains(FTYPE4) || name.contains(FTYPE5) || sel.isDirectory());
                }
            };

            mFileList = mPath.list(filter);

        } else {
            mFileList = new String[0];
        }

        List<String> listStringSorted = Arrays.asList(mFileList);
        // Arrays.asList is backed by mFileList, so this case-insensitive sort reorders the array
        // itself. For example, "b.mp3" and "A.wav" come out as "A.wav", "b.mp3".
        Collections.sort(listStringSorted, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        for (int i = 0; i < mFileList.length; i++) {
            mFileList[i] = listStringSorted.get(i);
        }

        String[] actualNames = new String[mFileList.length];
        final String packageName = getActivity().getApplicationContext().getPackageName();
        for (int i = 0; i < mFileList.length; i++) {
            String filePathWithExtension = mFileList[i];
            // Strips the folder prefix and the extension, so "Robin_Song.mp3" becomes "Robin
            // Song", then underscores turn into spaces. A folder name without a dot stays whole.
            String fileNameWithOutExt = filePathWithExtension.substring(filePathWithExtension.lastIndexOf("/")+1, filePathWithExtension.contains(".") ? filePathWithExtension.lastIndexOf(".") : filePathWithExtension.length());
            fileNameWithOutExt = fileNameWithOutExt.replace("_", " ");
            try {
                // For example, "Robin Song" becomes "RobinSong". getIdentifier returns 0 when no
                // string resource has that name. getString(0) then throws, and the catch falls
                // back to the readable file name.
                String resourceName = fileNameWithOutExt.replaceAll("[^A-Za-z0-9]", "");
                MainLogger.debugLog("DFBS.onCreateDialog", "Resource: " + resourceName, Log.INFO);
                int resourceId = getResources().getIdentifier(resourceName, "string", packageName);

                actualNames[i] = getString(resourceId);
            } catch (Exception e) {
                actualNames[i] = fileNameWithOutExt;
                MainLogger.debugPrintStackTrace(e);
            }
        }

        String[] newFileArray = new String[mFileList.length + 1];
        String[] newStringArray = new String[actualNames.length + 1];

        // The label is prepended to both arrays, so a list position "which" indexes the same item
        // in filesCopy and in the displayed names. A folder with two songs yields three rows.
        newFileArray[0] = "Random Daily Song";
        newStringArray[0] = getString(R.string.Random_Daily_Song);
        for (int i = 0; i < mFileList.length; i++) {
            newFileArray[i+1] = mFileList[i];
            newStringArray[i+1] = actualNames[i];
        }

        mFileList = newFileArray;
        actualNames = newStringArray;

        final String[] filesCopy = mFileList; // Final copy for use in the listeners below

        dialogResult = 0; // Set Initial Default Value of the query, which is set to first item.

        // Only the random entry means the folder holds no songs.
        if (filesCopy.length == 1) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.No_SONGS_Found))
                .setMessage(getString(R.string.If_you_accidentally_deleted_these_files__))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        } else {
            // Resolves to a file named "Random Daily Song" in mPath. Uri.fromFile encodes the
            // spaces as %20, which is the form the preview check below looks for.
            mChosenFile = new File(mPath + "/" + mFileList[0]);

            try {
                mChosenUri = Uri.fromFile(mChosenFile);
            } catch (Exception e) {
                mChosenUri = Uri.parse(mChosenFile.toString());
            }

            mSongTitle = mChosenUri.toString();
            mSongTitle = getString(R.string.Random_Daily_Song);
            // Starting values that match row 0. If the user presses Yes without tapping a row, the
            // host receives this fixed URI and the localized random-song title.
            mChosenUri = Uri.parse("Random Daily Song");

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiverSongDownloaded,
                    new IntentFilter("BroadcastFileDownloaded"));

            // The dialog is built with show() instead of create(), so getButton below returns the
            // positive button for the tutorial styling.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.Select_Alarm_Sound))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Whatever the title lookup produced, row 0 always reports the
                            // localized random title and the fixed "Random Daily Song" URI. Any
                            // other row passes the URI and title set by the last tap.
                            if (dialogResult == 0) { // First item (Random Daily Song) is selected
                                try {
                                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                                    mSongTitle = ringtone.getTitle(getActivity());
                                } catch (Exception ex) {
                                    mSongTitle = mChosenUri.toString();
                                    // Log the error
                                    MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems", "mChosenUri title FAILED! " + mChosenUri.toString(), Log.INFO);
                                    // Send an analytics hit
                                    new HelperFunctions(getActivity().getApplicationContext()).sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!",
                                            mChosenUri + ", " + ex.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);

                                }
                                mSongTitle = getString(R.string.Random_Daily_Song);
                                mChosenUri = Uri.parse("Random Daily Song");
                            }
                            ((YesNoListener) getActivity()).onYesBirdSongs(mChosenUri, mSongTitle);
                        }
                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            // User clicked Cancel
                            ((YesNoListener) getActivity()).onNoBirdSongs();
                            // Resets the selection to the random entry after the host has been
                            // told the choice was dropped.
                            dialogResult = 0;
                            SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);
                            HelperFunctions hfs = new HelperFunctions(getActivity());
                            hfs.sendHit("AlarmDetailsActivity", "DF Birdsongs Cancel Pressed!", "Cancel Pressed!", "AS.onCreate", "Back B (Toast)", "B", "d", "d2", 0.123f, 0.456f);

                        }
                    })

                    .setSingleChoiceItems(actualNames, dialogResult, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Remember the selected position and preview the song

                            dialogResult = which;

                            // The row index is used directly on filesCopy. Row 0 builds the
                            // encoded "Random Daily Song" file URI, while row 2 builds the second
                            // sorted file.
                            mChosenFile = new File(mPath + "/" + filesCopy[which]);
                            try {
                                mChosenUri = Uri.fromFile(mChosenFile);
                            } catch (Exception e) {
                                mChosenUri = Uri.parse(mChosenFile.toString());
                            }


                            try {
                                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                                // Asks RingtoneManager for a title. If that throws, the catch uses
                                // the URI string as the title and reports the failure through
                                // HelperFunctions.sendHit.
                                mSongTitle = ringtone.getTitle(getActivity());
                            } catch (Exception ex) {
                                mSongTitle = mChosenUri.toString();
                                // Log the error
                                MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems", "mChosenUri title FAILED! " + mChosenUri.toString(), Log.INFO);
                                // Send an analytics hit
                                new HelperFunctions(getActivity().getApplicationContext()).sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!",
                                        mChosenUri + ", " + ex.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                            }

                            try {
                                // The player comes from SingletonHelper and is shared, so a
                                // running preview is stopped, and the player is reset before the
                                // next data source is set, whatever state it was left in.
                                if (mPlayer.isPlaying()) {
                                    mPlayer.stop();
                                    mPlayer.reset();
                                }
                                // Uri.fromFile turned the spaces of the random entry into %20.
                                // Tapping row 0 therefore stops any preview and plays nothing.
                                if (!mChosenUri.toString().contains("Random%20Daily%20Song")) {
                                    // setDataSource is only accepted in the idle state. The reset
                                    // is needed even when the player was not playing, for example
                                    // after a finished or failed preview.
                                    mPlayer.reset();
                                    mPlayer.setDataSource(getActivity().getApplicationContext(), mChosenUri);
                                    // The stream type must be set before prepare() to take effect.
                                    // prepare() is synchronous, so start() can follow it directly,
                                    // and the preview loops until the next tap or onDestroy.
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mPlayer.setLooping(true);
                                    mPlayer.prepare();
                                    mPlayer.start();
                                }
                            } catch (Exception e) {
                                MainLogger.debugLog("DiFragBirdSongs.onCreateDialog", "Caught Media Player Exception!", Log.WARN);
                                MainLogger.debugPrintStackTrace(e);
                                new HelperFunctions(getActivity().getApplicationContext()).sendHit("DialogFragmentBirdSongs", "Caught Media Player Exception!",
                                        mChosenUri + ", " + e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                            }

                        }
                    })

                    .show();

            // The flag is read from the hosting activity's launch intent, not from fragment
            // arguments.
            boolean isTutorial = getActivity().getIntent().getBooleanExtra("isTutorial", false);
            if (isTutorial) {
                Button btncolorChange = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btncolorChange.setBackgroundColor(Color.parseColor("#33B5E5")); // Android Blue
                // Alpha fades from 0.55 to 1.0 and back, one leg per PULSE_DURATION, after a 20 ms
                // offset. It repeats without end while the button is shown.
                final Animation animation = new AlphaAnimation(0.55f, 1.0f); // Pulse alpha between 0.55 and 1.0
                animation.start();
                animation.setDuration(AlarmListActivity.PULSE_DURATION);
                animation.setStartOffset(20);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                btncolorChange.startAnimation(animation);


                SingletonHelper.Toast27(getActivity(), getString(R.string.Select_your_favorite_song), Toast.LENGTH_LONG);
            }

            return dialog;

        }

    }

    /**
     * Handle user canceling the alert dialog without clicking Yes or No
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is dismissed by back or an outside touch, not by Yes or No. It
        // reports the event, shows the discard toast and tells the host nothing was chosen.
        HelperFunctions hfs = new HelperFunctions(getActivity());
        hfs.sendHit("AlarmDetailsActivity", "DF Birdsongs Back Pressed!", "Back Pressed!", "AS.onCreate", "Back B (Toast)", "B", "d", "d2", 0.123f, 0.456f);
        SingletonHelper.Toast27(getActivity(), getString(R.string.Discarded_Changes), Toast.LENGTH_SHORT);
        ((YesNoListener) getActivity()).onNoBirdSongs();
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the shared player only if a preview is running, so it is not left looping
            // after the dialog is gone.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }
        } catch (Exception e) {
            MainLogger.debugLog("dfBirdSongs.onDestroy", "Caught Media Player Exception!", Log.WARN);
            MainLogger.debugPrintStackTrace(e);
            new HelperFunctions(getActivity().getApplicationContext()).sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED! (onDestroy)",
                    e.toString(), "dfBS.onDestroy", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
        }

        // Pairs with the registration in onCreateDialog. In the no-songs case nothing was
        // registered before this call.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiverSongDownloaded);
    }
}
