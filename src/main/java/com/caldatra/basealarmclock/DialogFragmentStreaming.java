/*
 * Shows a dialog listing streamable alarm sounds read from a bundled JSON asset, lets the user
 * preview one through a shared MediaPlayer, and hands the chosen URI and title to the host
 * activity. onCreateDialog first builds a sorted list of local audio files with display titles,
 * then parses the asset into StreamingModel rows for a RecyclerView whose click handler updates
 * mChosenUri and mSongTitle and starts playback. A Handler-posted runnable resets the player if a
 * preview has not started within ten seconds, and onDestroy cancels it and stops playback. The
 * positive button resolves a title and calls onYesStreaming, and the negative one calls
 * onNoStreaming.
 */
package com.caldatra.basealarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFragmentStreaming extends DialogFragment {

    /**
     * Name of the private SharedPreferences file read in onCreateDialog.
     */
    final String MyPREFERENCES = "MyPrefs" ;
    /**
     * Key of a string set of stream URLs; a row's love flag is off when its URL is in this set.
     */
    final String MyPREFS_SongsSetKey = "SongsSetKey";

    /**
     * Callbacks the host activity must implement; onAttach enforces this so the casts in the
     * button handlers cannot fail.
     */
    public interface YesNoListener {
        void onYesStreaming(Uri alarmToneStream, String songTitle);
        void onNoStreaming();
    }

    SingletonHelper sHelper = SingletonHelper.getInstance();
    /**
     * The player comes from SingletonHelper rather than being created here, so this fragment only
     * stops and resets it and never releases it.
     */
    private MediaPlayer mPlayer = sHelper.getMediaPlayerDetailsScreen();
    private static final String FTYPE1 = ".wav";
    private static final String FTYPE2 = ".mp3";
    private static final String FTYPE3 = ".flac";
    private static final String FTYPE4 = ".ogg";
    private static final String FTYPE5 = ".oga";

    /**
     * Set to 0 when the dialog is built and again on the negative button, so the positive button's
     * title lookup runs whenever it is checked.
     */
    private int dialogResult;
    /**
     * Created in onCreateDialog; holds the pending preview timeout so later picks and onDestroy
     * can cancel it.
     */
    private Handler handlerMPlayerTimeout;

    private File mPath;
    private String[] mFileList;
    private File mChosenFile;
    private Uri mChosenUri;
    private String mSongTitle;
    /**
     * Kept for runnableMPlayer, which may run after getActivity() has stopped being usable.
     */
    private Context applicationContext;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast at attach time instead of at the first button press if the activity cannot
        // receive the result.
        if (!(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString() + " must implement YesNoListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Final so the anonymous classes below can read it; only the song set is read from it.
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        handlerMPlayerTimeout = new Handler();
        applicationContext = getActivity().getApplicationContext();

        // Local music folder under the app's external music directory; if it is missing the local
        // list is simply empty.
        mPath = new File(getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "//" +getString(R.string.local_folder_name)+ "//");

    /*------------------------------------------------------------------------------------*/
        // Start File List Creation

        // If directory exists, list audio files (or folders).
        if (mPath.exists()) {
            // Accepts any name that contains one of the five extensions anywhere in it, not only
            // at the end, and any subdirectory whatever its name.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return filename.contains(FTYPE1) || filename.contains(FTYPE2) || filename.contains(FTYPE3) || filename.contains(FTYPE4) || filename.contains(FTYPE5) || sel.isDirectory();
                }
            };
            mFileList = mPath.list(filter);

        }
        // If directory does not exist, show empty mFileList.
        else {
            mFileList = new String[0];
        }

        /* Sorts file names regardless of capitalization. */
        List<String> sortedList = Arrays.asList(mFileList);
        // Arrays.asList is backed by mFileList, so this sort reorders mFileList itself;
        // compareToIgnoreCase puts "apple.mp3" before "Banana.mp3".
        Collections.sort(sortedList, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });

        for (int i=0; i < mFileList.length; i++) {
            mFileList[i] = sortedList.get(i);
        }

        String[] resourceTitles = new String[mFileList.length];

        String resourcePackageName = getActivity().getApplicationContext().getPackageName();
        // Looks up a string resource for each title, falling back to the file name.
        for(int i=0; i<mFileList.length; i++){
            String titleOfFile = mFileList[i];
            // Keeps the text between the last "/" and the last ".", then turns underscores into
            // spaces, e.g. "Morning_Bird.mp3" becomes "Morning Bird". A folder name without a dot
            // stays whole.
            titleOfFile = titleOfFile.substring(titleOfFile.lastIndexOf("/")+1, titleOfFile.contains(".") ? titleOfFile.lastIndexOf(".") : titleOfFile.length());
            titleOfFile = titleOfFile.replace("_", " ");
            try {
                // Strips everything but ASCII letters and digits to form a resource name, e.g.
                // "Morning Bird" becomes "MorningBird".
                String resourceName = titleOfFile.replaceAll("[^A-Za-z0-9]", "");
                MainLogger.debugLog("DFBS.onCreateDialog", "Resource: "+resourceName, Log.INFO);
                // getIdentifier returns 0 when no such string exists; getString(0) then throws and
                // the catch keeps the cleaned file name as the title.
                int resourceId = getResources().getIdentifier(resourceName , "string", resourcePackageName);
                String newTitleOfFile = getString(resourceId);
                resourceTitles[i] = newTitleOfFile;
            }
            catch(Exception e) {
                resourceTitles[i] = titleOfFile;
                MainLogger.debugPrintStackTrace(e);
            }
        }

        // One extra slot so a fixed HTTPS test source sits at index 0 ahead of the local files.
        String[] independentFileList = new String[mFileList.length+1];
        String[] independentResourceList = new String[resourceTitles.length+1];

        independentFileList[0] = "https://upload.wikimedia.org/wikipedia/commons/a/aa/Harpsichord_Concerto_no._5_in_F_minor%2C_BWV_1056_-_II._Largo.ogg";
        independentResourceList[0] = "Test HTTPS Source";

        //Copies all other files/titles.
        for (int i=0; i<mFileList.length; i++) {
            independentFileList[i+1] = mFileList[i];
            independentResourceList[i+1] = resourceTitles[i];
        }

        mFileList = independentFileList;
        resourceTitles = independentResourceList;

        dialogResult = 0;
        // After the test source is prepended the list holds at least one entry.
        if (mFileList.length ==0)
        {
            Dialog dialogEmpty = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.No_SONGS_Found))
                    .setMessage(getString(R.string.If_you_accidentally_deleted_these_files__))
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create();
            return dialogEmpty;
        }

        // The first entry becomes the provisional choice, and its URI string the provisional
        // title.
        mChosenFile = new File(mPath + "/" + mFileList[0]);
        try {
            mChosenUri = Uri.fromFile(mChosenFile);
        } catch (Exception e) {
            mChosenUri = Uri.parse(mChosenFile.toString());
        }

        mSongTitle = mChosenUri.toString();

        // Both choice and title are then replaced by the random-daily-song placeholder, so
        // confirming without a pick returns it.
        mSongTitle = getString(R.string.Random_Daily_Song);
        mChosenUri = Uri.parse("Random Daily Song");



        //Load stream locations from the bundled JSON asset

        String json = null;
        ArrayList<StreamingModel> streamingModels = new ArrayList<>();

        try {
            InputStream is = getActivity().getAssets().open("stream_targets.json");

            // The buffer is sized from available() and filled by a single read; on any IOException
            // the method returns null instead of a dialog.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }


        MainLogger.debugLog("DFStreaming.onCreate","Got JSON: "+json, Log.INFO);

        try {
            JSONObject obj = new JSONObject(json);
            JSONArray songsArray = obj.getJSONArray("data");

            // Row 0 is always the streaming random-song placeholder, with both flags true, whereas
            // real entries pass shouldShowLove and false.
            streamingModels.add(new StreamingModel(Uri.parse("Random Daily Song, Streaming"), Uri.parse("Random Daily Song, Streaming"), "Random Daily Song, Streaming", "Random Daily Song, Streaming", "0s", true,true,  "Random Daily Song, Streaming",  "Random Daily Song, Streaming"));

            // Each element of "data" must carry string fields url, urlattribution, file, length
            // and attribution; a missing or non-string field ends parsing, keeping the rows added
            // so far.
            for (int i = 0; i < songsArray.length(); i++) {
                JSONObject song = (JSONObject) songsArray.get(i);
                Uri uri = Uri.parse((String) song.get("url"));
                Uri uriAttribution = Uri.parse((String) song.get("urlattribution"));
                String file = (String) song.get("file");
                String length = (String) song.get("length");
                String attribution = (String) song.get("attribution");
                // With no saved set the default is empty, so every row shows love until its URL is
                // stored under MyPREFS_SongsSetKey.
                boolean shouldShowLove = !sharedPreferences.getStringSet(MyPREFS_SongsSetKey, new HashSet<String>()).contains(uri.toString());
                streamingModels.add(new StreamingModel(uri, uriAttribution, file, attribution, length, shouldShowLove, false, file, attribution));
            }

            // get(0) throws JSONException on an empty "data" array, which the catch below absorbs.
            MainLogger.debugLog("DFStreaming.onCreate","Got JSON: "+ ((JSONObject) songsArray.get(0)).get("file"), Log.INFO);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater dialogFactory = getActivity().getLayoutInflater();

        final View listViewSongsLayout = dialogFactory.inflate(R.layout.dialogfragment_streaming_list, null);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView = listViewSongsLayout.findViewById(R.id.recyclerViewStreaming);
        // The list is built once here and never changes size afterwards.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new MyRecyclerViewAdapter(getActivity(),streamingModels);
        ((MyRecyclerViewAdapter) mAdapter).setClickListener(new MyRecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {

                MainLogger.debugLog("DialogFragmentStreaming","Item clicked.", Log.INFO);
                // The row's stream URI becomes both the pending choice and, until the positive
                // button resolves a better one, its title.
                Uri uriSelected = ((MyRecyclerViewAdapter) mAdapter).getItem(position).uriStream;

                mChosenUri = uriSelected;
                mSongTitle = uriSelected.toString();

                MainLogger.debugLog("DialogFragmentStreaming","Got URI and title. "+uriSelected, Log.INFO);


                try {
                    // Stops the previous preview before any new selection, including a pick of the
                    // placeholder row.
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.reset();
                    }
                    // Entries containing the placeholder text are not handed to the player.
                    if (!mChosenUri.toString().contains("Random Daily Song")) {
                        MainLogger.debugLog("DialogFragmentStreaming","Starting mPlayer.", Log.INFO);
                        // Reset returns the player to its idle state, which setDataSource requires
                        // even if it was not playing.
                        mPlayer.reset();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer.setDataSource( getActivity(), mChosenUri );
                        MainLogger.debugLog("DialogFragmentStreaming","Data source set 2.", Log.INFO);
                        mPlayer.setLooping(true);
                        // The prepared listener is attached right after this call; onPrepared
                        // starts playback and cancels the pending timeout.
                        mPlayer.prepareAsync();
                        MainLogger.debugLog("DialogFragmentStreaming","Preparing async.", Log.INFO);
                        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                MainLogger.debugLog("DialogFragmentStreaming", "On prepared.", Log.INFO);
                                mPlayer.start();
                                handlerMPlayerTimeout.removeCallbacksAndMessages(null);
                                MainLogger.debugLog("DialogFragmentStreaming", "Prepared.", Log.INFO);
                            }
                        });
                        // Resets the player if it has not started playing within 10 seconds,
                        // replacing the timeout of an earlier pick.
                        handlerMPlayerTimeout.removeCallbacks(runnableMPlayer);
                        handlerMPlayerTimeout.postDelayed(runnableMPlayer,10000);
                    }
                } catch (Exception e) {
                    MainLogger.debugLog("DiFragBirdSongs.onCreateDialog", "Caught Media Player Exception!", Log.WARN);
                    MainLogger.debugPrintStackTrace(e);
                    HelperFunctions helperFunctions = new HelperFunctions(getActivity().getApplicationContext());
                    // A failure in any player call is logged and reported instead of closing the
                    // dialog.
                    helperFunctions.sendHit("DialogFragmentBirdSongs", "Caught Media Player Exception!", mChosenUri+", "+e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        /*------------------------------------------------------------------------------------*/

        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle((getString(R.string.Select_Alarm_Sound)))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Tries to turn the URI into a ringtone title; if that throws, the URI
                            // string itself becomes the title.
                            if (dialogResult == 0)
                            {
                                try {
                                    Ringtone mRingtone = RingtoneManager.getRingtone(getActivity(), mChosenUri);
                                    mSongTitle = mRingtone.getTitle(getActivity());
                                } catch (Exception e) {
                                    mSongTitle = mChosenUri.toString();
                                    MainLogger.debugLog("DialogFragmentBirdSongs.setSingleChoiceItems","mChosenUri title FAILED! "+mChosenUri.toString(), Log.INFO);
                                    HelperFunctions helperFunctions = new HelperFunctions(getActivity().getApplicationContext());
                                    helperFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED!", mChosenUri+", "+e.toString(), "dfBS.setSingleChoiceItems", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                                }
                            }

                            MainLogger.debugLog("DFS.buttonPositive.onClick", "Positive button clicked!", Log.INFO);
                            ((YesNoListener)getActivity()).onYesStreaming(mChosenUri, mSongTitle);

                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((YesNoListener)getActivity()).onNoStreaming();
                            dialogResult = 0;
                        }
                    })
                    .setView(listViewSongsLayout)
                    .create();

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending timeout so runnableMPlayer cannot touch the player after the fragment
        // is destroyed.
        handlerMPlayerTimeout.removeCallbacksAndMessages(null);

        try {
            // A stream still buffering must not start playing once the fragment is gone.
            mPlayer.setOnPreparedListener(null);
            // Only a playing player is stopped; one still preparing has just lost its listener
            // above.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.reset();
            }
        } catch (Exception e) {
            MainLogger.debugLog("dfBirdSongs.onDestroy", "Caught Media Player Exception!", Log.WARN);
            MainLogger.debugPrintStackTrace(e);
            HelperFunctions helperFunctions = new HelperFunctions(getActivity().getApplicationContext());
            helperFunctions.sendHit("DialogFragmentBirdSongs", "mChosenUri Title FAILED! (onDestroy)", e.toString(), "dfBS.onDestroy", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
        }
    }

    /**
     * Posted ten seconds after a pick; if the player is playing by then it only logs, otherwise it
     * stops any pending prepare and reports the failed URI.
     */
    Runnable runnableMPlayer = new Runnable() {
        public void run() {
            if (mPlayer.isPlaying()) {
                MainLogger.debugLog("runnableMPlayer", "mPlayerAS is Prepared and Playing!", Log.INFO);
            } else {
                MainLogger.debugLog("runnableMPlayer", "mPlayerAS is may not be Prepared and NOT Playing!  Nulling onPreparedListener...", Log.INFO);
                // Clearing the listener first means a prepare that completes late cannot start
                // playback after the reset.
                mPlayer.setOnPreparedListener(null);
                mPlayer.reset();

                HelperFunctions helperFunctions = new HelperFunctions(applicationContext);
                // If building the report from mChosenUri throws, a second report carrying the
                // exception text is sent instead.
                try {
                    MainLogger.debugLog("runnableMPlayer", "Prepare Failed! Old tone: " + mChosenUri.toString(),Log.INFO);
                    helperFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, Backup Asset Played!", mChosenUri.toString(), "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                } catch (Exception e2) {
                    helperFunctions.sendHit("AlarmScreenActivity", "HTTP Prepare Failed, AND Asset load failed!", e2.toString(), "AS.onCreate", "Uri 1", "Uri 2", "d", "d2", 0.123f, 0.456f);
                }
            }
        }
    };

}
