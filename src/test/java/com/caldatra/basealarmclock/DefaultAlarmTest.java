/*
 * Checks the alarm that SingletonHelper.getAlarmModel builds when none is cached. The alarm must
 * stay cached until deleteAlarmModel is called, and it must repeat on all seven days with the
 * "Random Daily Song" tone and title and the "Random Daily Background". Its missing-tone warning
 * must count down in MyPrefs, and its time must depend on the stored user id. Each test starts
 * with SingletonHelper's statics cleared, so the first getAlarmModel call always builds a fresh
 * default.
 */
package com.caldatra.basealarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The default alarm that SingletonHelper.getAlarmModel builds. */
@RunWith(RobolectricTestRunner.class)
public class DefaultAlarmTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void defaultAlarmIsBuiltOnceAndRepeatsWeeklyWithRandomSongAndBackground() {
        AlarmModel alarm = SingletonHelper.getAlarmModel(app);

        // A second call returns the same object, so the default is built only while no model is
        // cached.
        assertSame(alarm, SingletonHelper.getAlarmModel(app));
        assertTrue(alarm.repeatWeekly);
        assertTrue(alarm.isEnabled);
        for (int day = 0; day < 7; day++) {
            assertTrue("day " + day, alarm.repeatingDays[day]);
        }
        assertEquals(Uri.parse("Random Daily Song"), alarm.alarmTone);
        assertEquals("Random Daily Song", alarm.alarmTitle);
        assertEquals("Random Daily Background", alarm.alarmBackground);
    }

    @Test
    public void missingDefaultSongWarnsOnlyAfterInstallationAndCountsDownToZero() {
        SingletonHelper.getAlarmModel(app);
        // Twenty seconds of looper time gives any queued toast the chance to show before the count
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Before installationComplete is set, the counter is written as 5 but no toast is shown.
        assertEquals(5, prefs.getInt("MissingFileAsksLeft", -1));
        assertEquals(0, ShadowToast.shownToastCount());

        prefs.edit().putBoolean("installationComplete", true).commit();
        // Six rounds, with left running from 5 down to 0. Each round rebuilds the model, and the
        // stored count drops by one to a floor of 0: 5 becomes 4, and so on until 1 becomes 0,
        // while 0 stays 0.
        for (int left = 5; left >= 0; left--) {
            SingletonHelper.deleteAlarmModel();
            SingletonHelper.getAlarmModel(app);
            // Toast27 queues after the wall time of the last round's toasts, and wall time barely
            // moves here: two minutes of the looper's clock let every round's toasts show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertEquals(Math.max(left - 1, 0), prefs.getInt("MissingFileAsksLeft", -1));
            if (left == 5) {
                // The first round after installation shows five toasts. The six rounds together
                // show 25.
                assertEquals(5, ShadowToast.shownToastCount());
                // The message gives the count before this round's decrement: it says 5, while the
                // stored value is already 4.
                assertEquals("Warning: Default Alarm Tone 1 is missing! This warning shows 5 more times.", ShadowToast.getTextOfLatestToast());
            } else if (left == 1) {
                // With one warning left the text switches to the singular "time", and the stored
                // count becomes 0.
                assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 1 more time."));
            }
        }
        assertEquals(25, ShadowToast.shownToastCount());
    }

    @Test
    public void defaultTimeIsThisMinuteOrSeventySecondsOnByTheUserId() {
        // 6 % 4 == 2: 70 s on; 5 % 4 == 1: the current minute.
        for (long userId : new long[]{6, 5}) {
            SingletonHelper.deleteAlarmModel();
            prefs.edit().putLong(HelperFunctions.MyPREFS_UserIDKey, userId).commit();
            long offset = userId == 6 ? 70000 : 0;
            // The expected minute is read both before and after the call, so the test still passes
            // if the clock crosses a minute boundary while the model is built.
            Calendar before = Calendar.getInstance();
            before.setTimeInMillis(System.currentTimeMillis() + offset);
            AlarmModel alarm = SingletonHelper.getAlarmModel(app);
            Calendar after = Calendar.getInstance();
            after.setTimeInMillis(System.currentTimeMillis() + offset);

            // Compares minutes of the day; for example, 7:05 gives 7 * 60 + 5 = 425.
            int minuteOfDay = alarm.timeHour * 60 + alarm.timeMinute;
            assertTrue("user " + userId + ": " + minuteOfDay,
                    minuteOfDay == before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE)
                            || minuteOfDay == after.get(Calendar.HOUR_OF_DAY) * 60 + after.get(Calendar.MINUTE));
        }
        // The user id is still non-zero after the loop, which last set it to 5.
        assertFalse(prefs.getLong(HelperFunctions.MyPREFS_UserIDKey, 0) == 0);
    }
}
