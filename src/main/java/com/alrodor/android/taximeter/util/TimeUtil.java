/*
 * Clock helpers built on System.currentTimeMillis and a Calendar in the default time zone.
 */
package com.alrodor.android.taximeter.util;

import java.util.Calendar;

public class TimeUtil {

    /**
     * 3 × 60 × 60 × 1000 ms.
     */
    private static final Long THREE_HOURS = 10800000L;

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static long nextMorningStart() {
        Calendar now = Calendar.getInstance();
        Calendar morning = Calendar.getInstance();
        morning.set(Calendar.HOUR_OF_DAY, 9);
        morning.set(Calendar.MINUTE, 0);

        // From hour 20 onwards it moves to tomorrow at 09:00. Otherwise it keeps today at 09:00,
        // which is already past for hours 9 to 19. Seconds and milliseconds keep the current
        // values.
        if (now.get(Calendar.HOUR_OF_DAY) > 19) {
            morning.add(Calendar.DAY_OF_MONTH, 1);
        }

        return morning.getTimeInMillis();
    }

    public static long oneHourFromNow() {
        return System.currentTimeMillis() + 1000 * 60 * 60;
    }

    public static long threeHoursFromNow() {
        return System.currentTimeMillis() + THREE_HOURS;
    }

    public static boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        // Night covers hours 20 to 23 and 0 to 8.
        return calendar.get(Calendar.HOUR_OF_DAY) > 19 || calendar.get(Calendar.HOUR_OF_DAY) <= 8;
    }

    public static boolean isPast(long tstamp) {
        return System.currentTimeMillis() > tstamp;
    }

    public static boolean isOlderThanHalfHour(Long tstamp) {
        // 30 minutes is 1,800,000 ms, and exactly that amount of time does not count as older.
        return System.currentTimeMillis() - tstamp > 30 * 60 * 1000;
    }

}
