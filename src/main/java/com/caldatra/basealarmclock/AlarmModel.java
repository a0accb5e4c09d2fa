package com.caldatra.basealarmclock;

import android.net.Uri;

/**
 * One alarm: its time, the days it repeats on (0 to 6), its tone, title and background.
 */
public class AlarmModel {

    public int timeHour;
    public int timeMinute;
    public boolean repeatWeekly;
    public boolean isEnabled;
    public String alarmBackground;
    public String alarmTitle;
    public Uri alarmTone;
    boolean[] repeatingDays = new boolean[7];

    public void setRepeatingDay(int day, boolean value) {
        repeatingDays[day] = value;
    }
}
