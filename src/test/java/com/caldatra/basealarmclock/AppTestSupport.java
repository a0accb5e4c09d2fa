package com.caldatra.basealarmclock;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: a clean app state between tests, and the host's part of a sync. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The app keeps its state in statics, which outlive one Robolectric test. */
    static void resetAppState() {
        for (String field : new String[]{"sInstance", "alarmModel", "downloadDirectoryContents", "dialogFragmentBirdSongs", "dialogFragmentStreaming", "mPlayerDetailsScreen", "handlerToast"}) {
            ReflectionHelpers.setStaticField(SingletonHelper.class, field, null);
        }
        ReflectionHelpers.setStaticField(SingletonHelper.class, "toastTimeDone", 0L);
        ReflectionHelpers.setStaticField(DownloadJobService.class, "jobServiceOn", false);
    }

    /** The port of the media server that strings.xml names. */
    static int mediaServerPort(Application app) {
        return android.net.Uri.parse(app.getString(R.string.download_target_sounds)).getPort();
    }

    /** A folder as the media server serves it: sounds/ and images/res1280/, with these files. */
    static Path mediaFolder(Path root, String... files) throws Exception {
        for (String file : files) {
            Path path = root.resolve(file);
            Files.createDirectories(path.getParent());
            Files.write(path, ("placeholder " + file).getBytes());
        }
        return root;
    }

    /**
     * What the system does for the scheduled job 152: runs DownloadJobService, then the service it
     * starts, until that service stops itself; then the main looper runs its toasts.
     */
    static DownloadDirectoryIntentService runScheduledDownload(Application app) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(DownloadDirectoryContents.JOB_ID);
        scheduler.cancel(job.getId()); // a one-off job leaves the queue when it runs
        JobParameters params = mock(JobParameters.class);
        when(params.getExtras()).thenReturn(job.getExtras());
        Robolectric.buildService(DownloadJobService.class).create().get().onStartJob(params);

        Intent started = shadowOf(app).getNextStartedService();
        DownloadDirectoryIntentService service = Robolectric.buildService(DownloadDirectoryIntentService.class, started).create().startCommand(0, 1).get();
        runMainLooperUntil(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Runs the main looper while background threads work, until done; then 30 s more of it. */
    static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("background work did not finish in 60 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }
}
