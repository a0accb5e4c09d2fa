/*
 * Drives the media sync end to end under Robolectric, against a local HTTP server on the port
 * named in strings.xml. It covers both paths: the JobScheduler path through job 152,
 * DownloadJobService and DownloadDirectoryIntentService, and the AsyncTask path with SDK_INT
 * forced to KITKAT. The tests check the files in the app's external Music and Pictures folders,
 * the MyPrefs keys a sync writes, and the toast text; after a failure they check that nothing was
 * recorded. Each test starts its own server on a temporary folder, tearDown stops it, and app
 * statics are reset before every test.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mediaserver.MediaServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The launcher and the media sync, against the media server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaSyncTest {

    /**
     * Each test gets a fresh folder for the server to serve, and the folder is deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private MediaServer server;
    private HttpServer cuttingServer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private void startServer() throws Exception {
        // Besides the two songs and the res1280 pictures, the folder holds notes.txt and
        // res1920/big.jpg. The sync is expected to skip both.
        Path media = AppTestSupport.mediaFolder(temporaryFolder.getRoot().toPath(),
                "sounds/Robin_Song.mp3", "sounds/blackbird.ogg", "sounds/notes.txt",
                "images/res1280/lake.jpg", "images/res1280/hills.jpg", "images/res1920/big.jpg");
        server = new MediaServer(media, AppTestSupport.mediaServerPort(app)).start();
    }

    /**
     * A media server that lists its folders as the stand-in does, with one song and no pictures,
     * and drops the connection 10 bytes into sending the song.
     */
    private void startServerThatCutsOffTheSong() throws Exception {
        Path media = AppTestSupport.mediaFolder(temporaryFolder.getRoot().toPath(), "sounds/cut.mp3");
        Files.createDirectories(media.resolve("images/res1280"));
        // Binds loopback on the same port the app downloads from, so the app reaches this server
        // with no change.
        cuttingServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AppTestSupport.mediaServerPort(app)), 0);
        cuttingServer.createContext("/", exchange -> {
            // Maps the request path to a file under the media folder by dropping the leading
            // slash.
            Path path = media.resolve(exchange.getRequestURI().getPath().substring(1));
            // A length of 0 selects chunked sending, so the headers do not show that the body will
            // be short.
            exchange.sendResponseHeaders(200, 0);
            // Listing requests succeed. Any other request, which here means the song, gets 10
            // bytes and then the exchange fails mid-body.
            if (!path.endsWith("directoryContents.php")) {
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            // The listing is built for the folder that holds the requested directoryContents.php,
            // in the same form MediaServer serves.
            exchange.getResponseBody().write(MediaServer.listingPage(path.getParent()).getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        cuttingServer.start();
    }

    /** What a failed sync leaves: its toast, no sync date, no finished installation, no new song. */
    private void assertSyncFailedAndRecordedNothing() {
        assertEquals("Media sync failed: IO exception", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("downloadSyncDateKey"));
        assertFalse(prefs.getBoolean("installationComplete", false));
        // A partly downloaded cut.mp3 would appear in this list, so this checks that no part of it
        // was kept.
        assertEquals(Collections.singletonList("Default_Alarm_Tone_1.wav"), filesIn(Environment.DIRECTORY_MUSIC));
    }

    @After
    public void tearDown() {
        // A server exists only in the tests that started it, which is why both are null-checked.
        if (server != null) {
            server.stop();
        }
        if (cuttingServer != null) {
            cuttingServer.stop(0);
        }
    }

    private List<String> filesIn(String type) {
        // list() returns null when the folder does not exist; that case is treated as empty.
        // Sorting makes the comparison independent of file-system order.
        String[] names = new File(app.getExternalFilesDir(type), app.getString(R.string.local_folder_name)).list();
        List<String> list = names == null ? Collections.<String>emptyList() : Arrays.asList(names);
        Collections.sort(list);
        return list;
    }

    @Test
    public void launcherSyncsTheMediaThroughTheJobAndTheServiceThenReportsUpToDate() throws Exception {
        startServer();
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Opening the launcher only schedules job 152. Nothing is downloaded until
        // runScheduledDownload does the system's part.
        assertNotNull(scheduler.getPendingJob(152));

        AppTestSupport.runScheduledDownload(app);

        // The default tone plus the two audio files; notes.txt is not fetched.
        assertEquals(Arrays.asList("Default_Alarm_Tone_1.wav", "Robin_Song.mp3", "blackbird.ogg"), filesIn(Environment.DIRECTORY_MUSIC));
        // Only the res1280 pictures arrive; res1920/big.jpg is not fetched.
        assertEquals(Arrays.asList("hills.jpg", "lake.jpg"), filesIn(Environment.DIRECTORY_PICTURES));
        assertTrue(prefs.contains("downloadSyncDateKey"));
        assertTrue(prefs.getBoolean("installationComplete", false));
        assertTrue(ShadowToast.showedToast("Media files successfully synced"));
        // The service's completion broadcast reached DownloadJobService's receiver, which cleared
        // the flag.
        assertFalse(DownloadJobService.isJobServiceOn(app));

        activity.findViewById(R.id.buttonSyncMedia).performClick();
        // Thirty seconds of looper time lets the button's sync finish and its toast show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Files currently up to date", ShadowToast.getTextOfLatestToast());
        // The job queue is still empty, so the button's sync scheduled no new job.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        activity.findViewById(R.id.buttonAlarmDetails).performClick();
        assertEquals(AlarmDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void runAsyncTaskSync(ActivityController<AlarmListActivity> controller) throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at KITKAT, download takes the AsyncTask path. The real value is restored in
        // the finally block so the rest of the test sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            DownloadDirectoryContents contents = SingletonHelper.getDownloadDirectoryContents(controller.get(), "MyPrefs");
            contents.download(false);
            // Waits for the AsyncTask to reach FINISHED; the 30 s of looper time that follows lets
            // its result toast show.
            AppTestSupport.runMainLooperUntil(() -> contents.downloadDirectoryAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void belowApi21TheAsyncTaskSyncsTheSameMedia() throws Exception {
        startServer();
        runAsyncTaskSync(Robolectric.buildActivity(AlarmListActivity.class).setup());

        assertEquals(Arrays.asList("Default_Alarm_Tone_1.wav", "Robin_Song.mp3", "blackbird.ogg"), filesIn(Environment.DIRECTORY_MUSIC));
        assertEquals(Arrays.asList("hills.jpg", "lake.jpg"), filesIn(Environment.DIRECTORY_PICTURES));
        assertTrue(prefs.contains("downloadSyncDateKey"));
        assertTrue(prefs.getBoolean("installationComplete", false));
        // Same files, keys and toast as the job path, so the two paths agree.
        assertEquals("Media files successfully synced", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownTheSyncFailsAndRecordsNothing() throws Exception {
        Robolectric.buildActivity(AlarmListActivity.class).setup();

        // Nothing is listening on the port, so the sync cannot connect.
        AppTestSupport.runScheduledDownload(app);

        assertSyncFailedAndRecordedNothing();
        // The flag is cleared after a failure too, so the service's completion broadcast is sent
        // in that case as well.
        assertFalse(DownloadJobService.isJobServiceOn(app));
    }

    @Test
    public void aSongCutOffMidwayFailsTheSyncOnBothPathsAndLeavesNoPartOfIt() throws Exception {
        startServerThatCutsOffTheSong();
        ActivityController<AlarmListActivity> controller = Robolectric.buildActivity(AlarmListActivity.class).setup();

        // Runs the job path first, then the AsyncTask path on the same activity.
        AppTestSupport.runScheduledDownload(app);
        assertSyncFailedAndRecordedNothing();

        // Clears the recorded toasts so the second check cannot pass on the first run's toast.
        ShadowToast.reset();
        runAsyncTaskSync(controller);
        assertSyncFailedAndRecordedNothing();
    }

    @Test
    public void onApi26TheDownloadNotificationUsesTheChannelThatTheServiceCreates() throws Exception {
        Robolectric.buildActivity(AlarmListActivity.class).setup();
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at O, DownloadJobService uses startForegroundService, so the service must
        // post a foreground notification. SDK_INT is restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        DownloadDirectoryIntentService service;
        try {
            service = AppTestSupport.runScheduledDownload(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The channel named by the notification must be registered in the NotificationManager,
        // which shows the service created it.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
    }
}
