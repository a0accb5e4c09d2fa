/*
 * Checks two timing behaviours under Robolectric. Opening AlarmScreen must hand its vibration
 * pattern to the Vibrator once, without repeating. SingletonHelper.Toast27 must make each toast
 * wait until the one before it has ended. Each test first calls resetAppState, because the toast
 * queue's handler and end time live in SingletonHelper's static fields and would otherwise carry
 * over between tests.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The alarm screen vibrates, and Toast27 queues toasts on API 27+. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreenAndToastsTest {

    private Application app;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void alarmScreenPlaysItsVibrationPatternOnce() throws Exception {
        Robolectric.buildActivity(AlarmScreen.class).setup();
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        // The vibration is only requested after execute returns, so the main looper is pumped
        // until a pattern has reached the shadow Vibrator.
        AppTestSupport.runMainLooperUntil(() -> shadowOf(vibrator).getPattern() != null);

        assertArrayEquals(AlarmScreen.VIBRATE_PATTERN, shadowOf(vibrator).getPattern());
        // A repeat index of -1 means the pattern plays once and does not loop.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    /**
     * idleFor advances past the time earlier calls have already advanced. The steps in the test
     * therefore add up to 0, 1500, 2000, 5000, 5500, 8500 and 9000 ms.
     */
    private void assertToastsShownAfter(long millis, int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        assertEquals("after " + millis + " ms more", count, ShadowToast.shownToastCount());
    }

    @Test
    public void toastsQueueOneAfterAnotherByTheirLength() {
        SingletonHelper.Toast27(app, "short", Toast.LENGTH_SHORT);
        SingletonHelper.Toast27(app, "long 1", Toast.LENGTH_LONG);
        SingletonHelper.Toast27(app, "long 2", Toast.LENGTH_LONG);
        SingletonHelper.Toast27(app, "long 3", Toast.LENGTH_LONG);

        // Due at 0, 2000, 5500 and 9000 ms. The queue runs on wall time, so the few ms that pass
        // while this test runs can only bring a toast forward.
        assertToastsShownAfter(0, 1);
        // Each pair checks 500 ms before a toast is due and then at its due time, so a toast shown
        // too early or too late fails.
        assertToastsShownAfter(1500, 1);
        assertToastsShownAfter(500, 2);
        assertToastsShownAfter(3000, 2);
        assertToastsShownAfter(500, 3);
        assertToastsShownAfter(3000, 3);
        assertToastsShownAfter(500, 4);
        // The last toast shown is the last one queued, so the queue keeps the calling order.
        assertEquals("long 3", ShadowToast.getTextOfLatestToast());
    }
}
