/*
 * Shared date helpers: fixed-pattern SimpleDateFormat fields, ISO-style parsers, Calendar helpers
 * and the TimeComponents span type. Three formats get a zone in the static block, and the rest use
 * the device default zone. The parsers pick a pattern from the input's length and whether it
 * contains a 'T'. The Calendar helpers move a date to the start or end of its day, or compare
 * calendar days. TimeComponents holds days, hours, minutes and seconds, can be built from
 * milliseconds, and can be added to or subtracted from a Calendar; isDateOlder uses it to test a
 * date against now minus that span.
 */
package com.zenrirex.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RBDateTime {
    /**
     * Formats with no zone set follow the device default zone when used. ISO_8601_FORMAT_NY and
     * the two UTC formats share their patterns with other fields and differ only by the zone the
     * static block gives them.
     */
    public static final SimpleDateFormat ISO_8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_TIME_ONLY = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_NY = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_UTC_WITH_TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_WITH_T = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static final SimpleDateFormat ISO_8601_FORMAT_WITH_TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat HOUR_MIN_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
    public static final SimpleDateFormat MON_DAY_YEAR_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.US);


    /**
     * Use for short date, no time
     */
    public static SimpleDateFormat IOS_SHORT_DATE_NO_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy", Locale.US);

    /**
     * Use for short date and short time.
     */
    public static SimpleDateFormat IOS_SHORT_DATE_SHORT_TIME_FORMAT = new SimpleDateFormat("MM/dd/yy, h:mm a", Locale.US);

    /**
     * use for full date, no time
     */
    public static SimpleDateFormat IOS_FULL_DATE_NO_TIME_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);

    /**
     * use for full date and short time
     */
    public static SimpleDateFormat IOS_FULL_DATE_SHORT_TIME_FORMAT = new SimpleDateFormat("EEEE, MMMM dd, yyyy - h:mm a", Locale.US);

    /**
     * use for short time
     */
    public static SimpleDateFormat IOS_SHORT_TIME_NO_DATE_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);

    static {
        // This runs once at class load, before any caller can use these fields, so parsing and
        // formatting with them read wall-clock fields in these zones.
        ISO_8601_FORMAT_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        ISO_8601_FORMAT_UTC_WITH_TZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        ISO_8601_FORMAT_NY.setTimeZone(TimeZone.getTimeZone("America/New_York"));
    }

    /**
     * Moves cal in place to the last millisecond of its current day, 23:59:59.999, keeping the
     * date. getActualMaximum supplies each field's top value.
     */
    public static void endOfDayTimeComponents(@NonNull Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Works on a fresh Calendar in the default zone, so the result is the end of that day as seen
     * on the device; the argument is left unchanged.
     */
    public static Date endOfDayTimeComponents(@NonNull Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        endOfDayTimeComponents(cal);
        return cal.getTime();
    }

    /**
     * Returns true when date lies before now minus timeComponents. Example: with a 1-day span, a
     * date 2 days ago gives true and a date 1 hour ago gives false; a date exactly at the cutoff
     * gives false because after is strict.
     */
    public static boolean isDateOlder(@NonNull Date date, @NonNull TimeComponents timeComponents) {
        Calendar daysAgoCal = Calendar.getInstance();
        Calendar testCal = Calendar.getInstance();
        testCal.setTime(date);
        timeComponents.subtractFromCal(daysAgoCal);
        return daysAgoCal.after(testCal);
    }

    /**
     * Test if two dates are on the same day.
     *
     * @param date1      Date 1
     * @param date2      Date 2
     * @return True if date1 and date2 are the same day.
     */
    public static boolean isSameDay(@NonNull Date date1 , @NonNull Date date2) {
        // Both calendars use the device default zone, so two instants can count as different days
        // in another zone.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Parse ISO format date/time. The format is chosen by the length of the input and whether it
     * contains a "T". These formats:
     * {@link #ISO_8601_FORMAT_DATE_ONLY}
     * {@link #ISO_8601_FORMAT_WITH_T}
     * {@link #ISO_8601_FORMAT_WITH_TZ}
     * {@link #ISO_8601_FORMAT}
     * @param dateTime  ISO Formatted date/time
     * @return Date, or null if empty, "0000-00-00" or unparseable
     */
    @Nullable
    public static Date parseIso(String dateTime) {
        if (TextUtils.isEmpty(dateTime) || "0000-00-00".equals(dateTime)) {
            return null;
        }
        try {
            // Length picks the pattern. A length of 24 fits "2012-02-12T12:12:12+0000", where the
            // offset in the string fixes the instant, and 10 fits "2012-02-12". Other strings use
            // the T pattern if they contain a 'T' and the space pattern otherwise, both read in
            // the device zone.
            if (dateTime.length() == 25 || dateTime.length() == 24) {
                return ISO_8601_FORMAT_WITH_TZ.parse(dateTime);
            } else if (dateTime.length() == 10) {
                return ISO_8601_FORMAT_DATE_ONLY.parse(dateTime);
            } else if (dateTime.contains("T")) {
                return ISO_8601_FORMAT_WITH_T.parse(dateTime);
            } else {
                return ISO_8601_FORMAT.parse(dateTime);
            }
        } catch (Exception e) {
            // Any failure, including a ParseException, is logged and the method returns null
            // instead of throwing.
            RBLog.e("RBDateTime", e);
        }
        return null;
    }

    /**
     * Parse ISO format date/time into UTC timezone. The format is chosen by the length of the input
     * and whether it contains a "T". These formats, in UTC unless a zone is given:
     * {@link #ISO_8601_FORMAT_DATE_ONLY}
     * {@link #ISO_8601_FORMAT_WITH_T}
     * {@link #ISO_8601_FORMAT_WITH_TZ}
     * {@link #ISO_8601_FORMAT_UTC}
     * @param dateTime  ISO Formatted date/time
     * @return Date, or null if empty, "0000-00-00" or unparseable
     */
    @Nullable
    public static Date parseIsoUtc(String dateTime) {
        if (TextUtils.isEmpty(dateTime) || "0000-00-00".equals(dateTime)) {
            return null;
        }
        try {
            // Same length rules as parseIso, but strings without an offset are read as UTC; a
            // string with an offset keeps its own.
            if (dateTime.length() == 25 || dateTime.length() == 24) {
                return ISO_8601_FORMAT_WITH_TZ.parse(dateTime);
            } else if (dateTime.length() == 10) {
                // Formatters are built per call here rather than changing the zone of the shared
                // date-only and T formats, which parseIso still reads in the device zone.
                SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                return isoDate.parse(dateTime);
            } else if (dateTime.contains("T")) {
                SimpleDateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                isoDateTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                return isoDateTime.parse(dateTime);
            } else {
                // ISO_8601_FORMAT_UTC got UTC in the static block, so "2012-02-12 12:12:12" means
                // 12:12 UTC.
                return ISO_8601_FORMAT_UTC.parse(dateTime);
            }
        } catch (Exception e) {
            RBLog.e("RBDateTime", e);
        }
        return null;
    }

    /**
     * Get an ISO formatted date/time and use the specified output format to convert it to a String.
     * @param dateTime  ISO Formatted dateTime
     * @param outputFormat Pass in a RBDateTime format
     * @return String that abides by the specified output format. <br><br>
     * Example:<br><br>
     * RBDateTime.reformatIsoDate("2012-02-12 12:12:12", RBDateTime.HOUR_MIN_FORMAT) => "12:12 PM".
     */
    public static String reformatIsoDate(String dateTime, SimpleDateFormat outputFormat) {
        // Parsing goes through parseIso, so zone-less input is read in the device zone before
        // outputFormat renders it.
        Date date = parseIso(dateTime);
        if (date != null) {
            return outputFormat.format(date);
        }
        return null;
    }

    /**
     * Tests the year, month, and dayOfMonth; it does not test time.
     * @param date  Date
     * @return  True if the date is today.
     */
    public static boolean wasToday(@NonNull Date date) {
        Calendar nowCal = Calendar.getInstance();
        Calendar testCal = Calendar.getInstance();
        testCal.setTime(date);
        return nowCal.get(Calendar.MONTH) == testCal.get(Calendar.MONTH) &&
                nowCal.get(Calendar.DAY_OF_MONTH) == testCal.get(Calendar.DAY_OF_MONTH) &&
                nowCal.get(Calendar.YEAR) == testCal.get(Calendar.YEAR);
    }

    /**
     * Moves cal in place to midnight at the start of its day, leaving the date fields alone.
     */
    public static void zeroTimeComponents(@NonNull Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public static Date zeroTimeComponents(@NonNull Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        zeroTimeComponents(cal);
        return cal.getTime();
    }

    /**
     * A mutable span held as separate fields; the setters return this so calls can be chained.
     */
    public static class TimeComponents {
        private int days;
        private int hours;
        private int minutes;
        private int seconds;

        /**
         * Long division truncates before widening to double, so these return whole units; for
         * example, 90061000 ms gives 1.0 day.
         */
        private double millisToDays(long millis) {
            return millis / 86400000L;
        }

        private double millisToHours(long millis) {
            return millis / 3600000L;
        }

        private double millisToMinutes(long millis) {
            return millis / 60000L;
        }

        private double millisToSeconds(long millis) {
            return millis / 1000L;
        }

        /**
         * Calendar.add carries into larger fields, so adding 25 hours moves the date forward by
         * one day and one hour.
         */
        public void addToCal(Calendar cal) {
            cal.add(Calendar.DAY_OF_MONTH, days);
            cal.add(Calendar.HOUR, hours);
            cal.add(Calendar.MINUTE, minutes);
            cal.add(Calendar.SECOND, seconds);
        }

        public Date addToDate(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            addToCal(cal);
            return cal.getTime();
        }

        /**
         * The L literal makes the product long, so large counts do not overflow int arithmetic.
         */
        private long daysToMillis(int days) {
            return days * 86400000L;
        }

        private long hoursToMillis(int hours) {
            return hours * 3600000L;
        }

        private long minutesToMillis(int minutes) {
            return minutes * 60000L;
        }

        private long secondsToMillis(int seconds) {
            return seconds * 1000L;
        }

        /**
         * Sums the fields as milliseconds; for example, 1 day and 1 hour gives 90000000.
         */
        public Long convertToMillis() {
            long millis = 0;
            millis += daysToMillis(days);
            millis += hoursToMillis(hours);
            millis += minutesToMillis(minutes);
            millis += secondsToMillis(seconds);
            return millis;
        }

        public int getDays() {
            return days;
        }

        public int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getSeconds() {
            return seconds;
        }

        public TimeComponents reset() {
            return set(0, 0, 0, 0, 0, 0);
        }

        public TimeComponents set(int years, int months, int days, int hours, int minutes, int seconds) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            return this;
        }

        /**
         * Splits millis greedily from days downward, subtracting each whole part before the next.
         * For example, 90061000 gives 1 day; the remaining 3661000 gives 1 hour, 61000 gives 1
         * minute and 1000 gives 1 second. Anything below one second is dropped.
         */
        public TimeComponents set(long millis) {
            days = (int) millisToDays(millis);
            millis -= daysToMillis(days);
            hours = (int) millisToHours(millis);
            millis -= hoursToMillis(hours);
            minutes = (int) millisToMinutes(millis);
            millis -= minutesToMillis(minutes);
            seconds = (int) millisToSeconds(millis);
            return this;
        }

        public TimeComponents setDays(int days) {
            this.days = days;
            return this;
        }

        public TimeComponents setHours(int hours) {
            this.hours = hours;
            return this;
        }

        public TimeComponents setMinutes(int minutes) {
            this.minutes = minutes;
            return this;
        }

        public TimeComponents setSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        /**
         * Mirror of addToCal with each field negated; isDateOlder uses it to move now back by the
         * span.
         */
        public void subtractFromCal(Calendar cal) {
            cal.add(Calendar.DAY_OF_MONTH, -days);
            cal.add(Calendar.HOUR, -hours);
            cal.add(Calendar.MINUTE, -minutes);
            cal.add(Calendar.SECOND, -seconds);
        }

        /**
         * The String parameters shadow the int fields, which are read through this. Non-zero
         * fields are joined with ", ", using the singular label for exactly 1 and the plural label
         * otherwise; for example, 1 day and 2 minutes gives "1 day, 2 minutes".
         */
        public String toLongString(String days, String day, String hours, String hour, String minutes, String minute, String seconds, String second) {
            String str = "";
            if (this.days != 0) {
                if (this.days == 1) {
                    str += this.days + " " + day;
                } else {
                    str += this.days + " " + days;
                }
            }
            if (this.hours != 0) {
                if (str.length() > 0) {
                    str += ", ";
                }
                if (this.hours == 1) {
                    str += this.hours + " " + hour;
                } else {
                    str += this.hours + " " + hours;
                }
            }
            if (this.minutes != 0) {
                if (str.length() > 0) {
                    str += ", ";
                }
                if (this.minutes == 1) {
                    str += this.minutes + " " + minute;
                } else {
                    str += this.minutes + " " + minutes;
                }
            }
            if (this.seconds != 0) {
                if (str.length() > 0) {
                    str += ", ";
                }
                if (this.seconds == 1) {
                    str += this.seconds + " " + second;
                } else {
                    str += this.seconds + " " + seconds;
                }
            }
            // When all fields are zero, the result is "0 " followed by the plural seconds label
            // passed in.
            if (str.length() == 0) {
                str += "0 " + seconds;
            }
            return str;
        }

    }
}
