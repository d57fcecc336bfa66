/*
 * Converts between millisecond and second timestamps and durations, and formats them as text with
 * `SimpleDateFormat` patterns. Units differ by method. `formatTimestamp` takes milliseconds, while
 * `getFormattedDate` and `isTimestampToday` take epoch seconds. Formatters are built fresh on each
 * call, using the default locale and time zone.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class to provide date/time-related operations.
 */

public class DateTimeUtils {
    // Date Formats
    public static String DATE_FORMAT_CCC_MMM_dd_yyyy = "ccc MMM dd, yyyy";
    public static String DATE_FORMAT_EEE_d_MMM_yyyy = "EEE, d MMM yyyy";
    public static String DATE_FORMAT_HH_mm_ss = "HH:mm:ss";
    public static String DATE_FORMAT_MMMM_YYYY = "MMMM yyyy";
    public static String DATE_FORMAT_MMM_d = "MMM d";
    public static String DATE_FORMAT_MMM_d_YYYY = "MMM d, yyyy";
    public static String DATE_FORMAT_H_mm_aaa = "h:mm aaa";
    public static String DATE_FORMAT_hh_mm_a = "hh:mm a";
    public static String DATE_FORMAT_M_d = "M/d";
    public static String DATE_FORMAT_EEE_d_MMM_yyyy_hh_mm_a = "EEE, d MMM yyyy hh:mm a";

    /**
     * The absolute difference makes argument order irrelevant: start 5000, end 2000 gives 3000.
     */
    public static long calculateDuration(long startTimeInMillis,
                                         long endTimeInMillis) {
        return Math.abs(endTimeInMillis - startTimeInMillis);
    }

    public static long convertDurationToMinutes(long durationInMillis) {
        // Integer division truncates before the sign is dropped: 119999 ms gives 1 minute, and
        // -90000 ms also gives 1.
        return Math.abs(durationInMillis / 1000 / 60);
    }

    public static long convertDurationToSeconds(long durationInMillis) {
        return Math.abs(durationInMillis / 1000);
    }

    public static long convertMillisToMicroseconds(long durationInMillis) {
        // 2 ms becomes 2000 µs.
        return Math.abs(durationInMillis * 1000);
    }

    public static int convertMillisToMinutes(long durationInMillis) {
        // Narrows to `int` without a range check.
        return (int) convertDurationToMinutes(durationInMillis);
    }

    public static int convertMillisToSeconds(long durationInMillis) {
        return (int) convertDurationToSeconds(durationInMillis);
    }

    public static long convertTimeInMillisToEpoch(long currentTimeInMillis) {
        // Truncates toward zero, so 1999 ms becomes 1 second.
        return currentTimeInMillis / 1000;
    }

    /**
     * Convert time from epoch [seconds] to milliseconds.
     */
    public static long convertTimeInEpochToMillis(long currentTimeInSeconds) {
        return currentTimeInSeconds * 1000;
    }

    public static String formatTimestamp(long currentTimeInMillis,
                                         String dateFormat) {
        // If date format is not specified, apply pattern HH:mm:ss
        if (!StringUtils.isEmpty(dateFormat)) {
            // This constructor uses the default locale for month and day names.
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

            // The round trip through seconds drops the sub-second part, so 1234 ms is formatted as
            // 1000 ms.
            return formatter.format(new Date(convertTimeInMillisToEpoch(currentTimeInMillis) * 1000));
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_HH_mm_ss);

            return formatter.format(new Date(convertTimeInMillisToEpoch(currentTimeInMillis) * 1000));
        }
    }

    public static String getFormattedDate(double timestamp, String dateFormat) {
        // Any fractional seconds are cut off, and the long overload then treats the value as epoch
        // seconds.
        long timestampInLong = (long) timestamp;

        return getFormattedDate(timestampInLong, dateFormat);
    }

    public static String getFormattedTimestamp() {
        // Formats the current moment in the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_EEE_d_MMM_yyyy_hh_mm_a,
                Locale.getDefault());

        return formatter.format(new Date());
    }

    /**
     * Check if the timestamp [seconds] falls on today's date.
     */
    public static boolean isTimestampToday(double timestamp) {
        // The seconds are scaled to milliseconds, and `DateUtils.isToday` then compares against
        // today in the device's time zone.
        if (DateUtils.isToday(convertTimeInEpochToMillis((long) timestamp))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Trim the time of day, leaving the date as a basis for comparison.
     */
    public static Date trimDate(Date currentDate) {
        // The calendar uses the default time zone, so the result is local midnight of that date.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTime(currentDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String getFormattedDate(long timestamp, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // The timestamp is in seconds, so 1 is formatted as 1000 ms after the epoch.
        return formatter.format((new Date(timestamp * 1000)));
    }

}
