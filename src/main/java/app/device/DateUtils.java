/*
 * Converts between Date and a count of seconds since a fixed UTC epoch built once in the static
 * block, and formats dates as "yyyy.MM.dd HH:mm". toEpochSeconds and fromEpochSeconds invert each
 * other to whole seconds. The epoch and the week start are computed in UTC, but formatting uses
 * the device's default time zone and locale.
 */
package app.device;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    private static final Date epoch;

    static {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, 2008);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Calendar.getInstance starts at the current instant, so without this line the epoch would
        // carry the current milliseconds.
        cal.set(Calendar.MILLISECOND, 0);
        epoch = cal.getTime();
    }

    public static Date fromEpochSeconds(long epochSeconds) {
        // Example: 60 gives the epoch plus one minute.
        long millisecs = epoch.getTime() + (epochSeconds * 1000);
        return new Date(millisecs);
    }

    public static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm");
    }

    public static String formatWeekOffset(long weekOffset) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Moves to midnight UTC today, then to the calendar's first day of the week, which depends
        // on the default locale.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        long millis = cal.getTimeInMillis();

        // weekOffset is added as milliseconds, not weeks; one week is 604800000.
        millis += weekOffset;
        Date d = new Date(millis);

        return DateUtils.formatDate(d);
    }

    public static String formatDate(Date d) {
        SimpleDateFormat df = DateUtils.createDateFormat();
        return df.format(d);
    }

    public static long toEpochSeconds(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);
        date = cal.getTime();
        // Integer division truncates toward zero, so instants before the epoch round toward it:
        // 1.5 seconds before gives -1.
        return (date.getTime() - epoch.getTime()) / 1000;
    }
}
