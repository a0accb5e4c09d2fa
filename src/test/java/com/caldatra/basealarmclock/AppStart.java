package com.caldatra.basealarmclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import mediaserver.MediaServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command, `mvn -q test -Dtest=AppStart`; the normal test run leaves it out.
 * It serves stubs/sample-media with the media server stand-in, opens AlarmListActivity as the
 * launcher would, lets the host run the scheduled job and the service it starts, and prints what
 * happened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaServer server = new MediaServer(Paths.get("stubs/sample-media"), AppTestSupport.mediaServerPort(app)).start();
        try {
            Robolectric.buildActivity(AlarmListActivity.class).setup();
            AppTestSupport.runScheduledDownload(app);
        } finally {
            server.stop();
        }

        System.out.println("Toasts shown:");
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("  " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        for (String type : new String[]{Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES}) {
            File folder = new File(app.getExternalFilesDir(type), app.getString(R.string.local_folder_name));
            String[] files = folder.list();
            if (files != null) {
                Arrays.sort(files);
            }
            System.out.println("Files in " + folder + ": " + Arrays.toString(files));
        }
    }
}
