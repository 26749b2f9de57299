/*
 * Computes millisecond boundaries for days, weeks, months and years with Joda-Time in the default
 * time zone, plus a relative "ago" label. Day, week and year boundaries are shifted so that a day
 * runs from 02:00 to 02:00. beginOfDay does that shift, and the other day, week and year helpers
 * build on it by moving to a weekday, adding days or adding years. The month helpers use plain
 * midnight with no shift.
 */
package im.yon.playtask.util;

import android.content.Context;

import im.yon.playtask.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateUtil {
    public static long now() {
        return DateTime.now().getMillis();
    }

    // A day starts at 02:00; times before that belong to the previous day.
    public static long beginOfDay(DateTime day) {
        if (day.getHourOfDay() < 2) {
            day = day.minusDays(1);
        }

        // For example, 01:30 on the 5th first becomes 01:30 on the 4th and then 02:00 on the 4th,
        // while 23:00 on the 5th gives 02:00 on the 5th.
        return day.withTimeAtStartOfDay().plusHours(2).getMillis();
    }

    public static long beginOfDay() {
        return beginOfDay(new DateTime());
    }

    public static long endOfDay(DateTime day) {
        // The end is exclusive and equals the next day's begin, so the ranges of neighbouring days
        // meet without a gap.
        return new DateTime(beginOfDay(day)).plusDays(1).getMillis();
    }

    public static long endOfDay() {
        return endOfDay(new DateTime());
    }

    public static long beginOfWeek(DateTime day) {
        // The inner beginOfDay makes Monday at 01:00 count as Sunday. withDayOfWeek then moves
        // inside the same Monday-to-Sunday week and keeps the 02:00 time, so the outer call leaves
        // it unchanged.
        return beginOfDay(new DateTime(beginOfDay(day)).withDayOfWeek(DateTimeConstants.MONDAY));
    }

    public static long beginOfWeek() {
        return beginOfWeek(new DateTime());
    }

    public static long endOfWeek(DateTime day) {
        // Normalized first, as in beginOfWeek, so Sunday or Monday before 02:00 counts as the day
        // before. The result is 02:00 on the Monday after the Sunday of that day's calendar week.
        return endOfDay(new DateTime(beginOfDay(day)).withDayOfWeek(DateTimeConstants.SUNDAY));
    }

    public static long endOfWeek() {
        return endOfWeek(new DateTime());
    }

    /**
     * Counts from today's 02:00 boundary, so plusDays(1) gives tomorrow at 02:00. The two-argument
     * form adds days to the given instant without normalizing it.
     */
    public static long plusDays(int days) {
        return plusDays(days, new DateTime(beginOfDay()));
    }

    public static long plusDays(int days, DateTime dt) {
        return dt.plusDays(days).getMillis();
    }

    public static long beginOfMonthNoOffset() {
        return beginOfMonthNoOffset(DateTime.now());
    }

    public static long beginOfMonthNoOffset(DateTime dt) {
        // Sets the day to the 1st and resets the time to midnight, so the hours between 00:00 and
        // 02:00 on the 1st fall in this month, whereas the day helpers would put them in the
        // previous day.
        return dt.dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
    }

    public static long endOfMonthNoOffset() {
        return endOfMonthNoOffset(DateTime.now());
    }

    public static long endOfMonthNoOffset(DateTime dt) {
        return new DateTime(beginOfMonthNoOffset(dt)).plusMonths(1).getMillis();
    }

    public static long beginOfYear() {
        return beginOfYear(DateTime.now());
    }

    public static long beginOfYear(DateTime dt) {
        // Normalizing first makes 1 January before 02:00 count toward the previous year. Setting
        // the day of year to its minimum keeps the 02:00 time, so the outer beginOfDay returns it
        // as it is.
        DateTime normalized = new DateTime(beginOfDay(dt));
        return beginOfDay(normalized.dayOfYear().withMinimumValue());
    }

    public static long endOfYear() {
        return endOfYear(DateTime.now());
    }

    public static long endOfYear(DateTime dt) {
        return new DateTime(beginOfYear(dt)).plusYears(1).getMillis();
    }

    public static String agoFormat(Context context, DateTime dateTime) {
        // The dayTime period type has no years, months or weeks, so 40 days come out as 40 days. A
        // dateTime in the future gives non-positive fields and falls through to "just now".
        Period period = new Period(dateTime, DateTime.now(), PeriodType.dayTime());

        int days = period.getDays(), hours = period.getHours(), minutes = period.getMinutes();

        // Only the largest non-zero unit is shown, so 1 day and 5 hours yields the day format with
        // 1.
        if (days > 0) {
            return String.format(context.getString(R.string.util_date_day_ago_format), days);
        } else if (hours > 0) {
            return String.format(context.getString(R.string.util_date_hour_ago_format), hours);
        } else if (minutes > 0) {
            return String.format(context.getString(R.string.util_date_minute_ago_format), minutes);
        } else {
            return context.getString(R.string.util_date_just_now);
        }
    }
}
