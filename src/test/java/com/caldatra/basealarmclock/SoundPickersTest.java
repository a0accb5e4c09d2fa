/*
 * Robolectric tests that open the alarm details screen and drive its two sound pickers, the local
 * song list and the streaming list, through real button clicks, then check the alarm model and the
 * tone label. setUp first resets app state, then makes a music folder holding two empty audio
 * files. openDetails builds the activity. openPicker clicks a button and drains pending fragment
 * work and the main looper so the dialog exists. click presses a dialog button and drains the
 * looper again, so the results of OK or Cancel are visible to the assertions that follow.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The two sound pickers, shown by AlarmDetailsActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class SoundPickersTest {

    private Application app;
    private File music;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        // The phone picker lists this folder, the app's external music directory plus the
        // local_folder_name subfolder, so the files made here are what the first test expects to
        // see.
        music = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), app.getString(R.string.local_folder_name));
        music.mkdirs();
        // Empty files are enough, since the tests check only listed titles and the resulting file
        // Uri.
        new File(music, "Robin_Song.mp3").createNewFile();
        new File(music, "blackbird.ogg").createNewFile();
    }

    private AlarmDetailsActivity openDetails(Intent intent) {
        return Robolectric.buildActivity(AlarmDetailsActivity.class, intent).setup().get();
    }

    private AlertDialog openPicker(AlarmDetailsActivity activity, int buttonId, DialogFragment picker) {
        activity.findViewById(buttonId).performClick();
        // Showing a DialogFragment is committed asynchronously, so without these two steps
        // getDialog would still return null.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment passed in must be the same singleton instance the button shows, or this
        // returns a dialog that was never opened.
        return (AlertDialog) picker.getDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toneText(AlarmDetailsActivity activity) {
        return ((TextView) activity.findViewById(R.id.textAlarmTone)).getText().toString();
    }

    @Test
    public void phonePickerListsTheSongsSortedAndSetsThePickedOneOnTheAlarm() {
        AlarmDetailsActivity activity = openDetails(null);
        assertEquals("Random Daily Song", toneText(activity));

        AlertDialog dialog = openPicker(activity, R.id.buttonBirdSongs, SingletonHelper.getDFBirdSongs());
        ListView list = dialog.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        // The random entry always leads. The songs follow with extensions stripped and underscores
        // turned into spaces, in an order that ignores case: plain code-point order would put
        // "Robin Song" before "blackbird".
        assertEquals(Arrays.asList("Random Daily Song", "blackbird", "Robin Song"), titles);

        // Index 1 is "blackbird", because index 0 is the random entry.
        shadowOf(list).performItemClick(1);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        AlarmModel alarm = SingletonHelper.getAlarmModel(activity);
        assertEquals(Uri.fromFile(new File(music, "blackbird.ogg")), alarm.alarmTone);
        assertNotEquals("Random Daily Song", alarm.alarmTitle);
        assertEquals(alarm.alarmTitle, toneText(activity));
    }

    @Test
    public void phonePickerPulsesInTheTutorialSetsTheRandomSongOnOkAndDiscardsOnCancel() {
        AlarmDetailsActivity activity = openDetails(new Intent(app, AlarmDetailsActivity.class).putExtra("isTutorial", true));
        AlarmModel alarm = SingletonHelper.getAlarmModel(activity);
        // An earlier tone is set so that pressing OK without choosing anything is seen to replace
        // it with the random entry.
        alarm.alarmTone = Uri.parse("file:///earlier.mp3");

        AlertDialog dialog = openPicker(activity, R.id.buttonBirdSongs, SingletonHelper.getDFBirdSongs());
        // In tutorial mode the OK button carries an animation, which is the pulse named in the
        // test.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getAnimation());
        assertEquals("Select your favorite song", ShadowToast.getTextOfLatestToast());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The random choice is stored as a Uri parsed from its label, not as a file Uri.
        assertEquals(Uri.parse("Random Daily Song"), alarm.alarmTone);
        assertEquals("Random Daily Song", toneText(activity));

        dialog = openPicker(activity, R.id.buttonBirdSongs, SingletonHelper.getDFBirdSongs());
        // This picks "Robin Song" and then cancels. Idling 10 s lets any delayed work run, so a
        // late write would show up in the tone check.
        shadowOf(dialog.getListView()).performItemClick(2);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Uri.parse("Random Daily Song"), alarm.alarmTone);
        assertEquals("Discarded changes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothPickersOpenWhenTheMusicFolderHoldsASubfolderWithoutADot() {
        // The count of 4 means the subfolder is listed as an entry, next to the random item and
        // the two files.
        new File(music, "Favourites").mkdir();
        AlarmDetailsActivity activity = openDetails(null);

        AlertDialog dialog = openPicker(activity, R.id.buttonBirdSongs, SingletonHelper.getDFBirdSongs());
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(openPicker(activity, R.id.buttonStreaming, SingletonHelper.getDFStreaming()).isShowing());
    }

    @Test
    public void streamingPickerListsTheAssetWithHeartsAndSetsThePickedUrlOnTheAlarm() throws Exception {
        JSONArray songs;
        try (InputStream in = app.getAssets().open("stream_targets.json")) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token. This reads
            // the same asset the streaming rows are built from.
            songs = new JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONArray("data");
        }
        String saved = songs.getJSONObject(1).getString("url");
        // The second song's url is stored in the saved song set, so its row is expected to differ
        // from the others.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putStringSet("SongsSetKey", Collections.singleton(saved)).commit();
        AlarmDetailsActivity activity = openDetails(null);

        AlertDialog dialog = openPicker(activity, R.id.buttonStreaming, SingletonHelper.getDFStreaming());
        RecyclerView rows = dialog.findViewById(R.id.recyclerViewStreaming);
        // Row p shows songs[p-1], because row 0 is the random streaming entry. The saved song
        // (songs index 1) is therefore at row 2.
        assertEquals(songs.length() + 1, rows.getAdapter().getItemCount());
        for (int position = 0; position <= songs.length(); position++) {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // every row must fit in the dialog for this loop to work.
            MyRecyclerViewAdapter.ViewHolder row = (MyRecyclerViewAdapter.ViewHolder) rows.findViewHolderForAdapterPosition(position);
            String title = position == 0 ? "Random Daily Song, Streaming" : songs.getJSONObject(position - 1).getString("file");
            assertEquals(title, row.textTitle.getText().toString());
            assertEquals(title, position == 2 ? View.GONE : View.VISIBLE, row.textLove.getVisibility());
        }

        // Row 1 is songs[0], whose url the alarm must receive.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        AlarmModel alarm = SingletonHelper.getAlarmModel(activity);
        assertEquals(Uri.parse(songs.getJSONObject(0).getString("url")), alarm.alarmTone);
        assertEquals(alarm.alarmTitle, toneText(activity));

        dialog = openPicker(activity, R.id.buttonStreaming, SingletonHelper.getDFStreaming());
        rows = dialog.findViewById(R.id.recyclerViewStreaming);
        // This stream takes 5 s to buffer, and the user cancels before that: it must not play then.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(songs.getJSONObject(2).getString("url"))), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        // Row 3 is songs[2], the stream that was given 60000 ms of length and a 5000 ms
        // preparation delay.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Idling 15 s is well past the 5 s buffering, so a player that started after the cancel
        // would be playing by now. The tone must also remain the first pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(SingletonHelper.getInstance().getMediaPlayerDetailsScreen().isPlaying());
        assertEquals(Uri.parse(songs.getJSONObject(0).getString("url")), alarm.alarmTone);
    }
}
