package au.gov.sa.addinsight.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtil
{
    /** Format used for time-stamp dates - machine readable, with time - e.g. 2022_06_11_11_14_20 */
    private static final SimpleDateFormat FORMAT__TIME_STAMP = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /** Format used for full dates - human readable - e.g. 2022/06/11 11:14 AM */
    private static final SimpleDateFormat FORMAT__DATE = new SimpleDateFormat("yyyy/MM/dd hh:mm a");


    /** Returns time stamp for current datetime */
    public static String getTimeStampString()
    { return toTimeStampString(new Date()); }

    /** Returns time stamp for given date */
    public static String toTimeStampString(Date date)
    { return FORMAT__TIME_STAMP.format(date); }

    /** Returns a readable date for the given date */
    public static String getDateString(Date date)
    { return (date == null) ? "Null" : FORMAT__DATE.format(date); }

    /**
     * Whole seconds since the epoch, truncated rather than rounded.
     */
    public static long getCurrentTimeInSeconds()
    { return getDateInSeconds(new Date()); }

    /** Returns the given date in whole seconds */
    public static long getDateInSeconds(Date date)
    { return date.getTime() / 1000; }

    /**
     * Counts from the current device time. A negative argument gives a time in the past.
     */
    public static long getFutureDateInSeconds(int seconds)
    {
        Calendar future = Calendar.getInstance();
        future.add(Calendar.SECOND, seconds);
        return getDateInSeconds(future.getTime());
    }

    /**
     * Positive when previousDate is in the past. A null date throws rather than returning a
     * default.
     */
    public static long getMillisecondsSince(Date previousDate)
    {
        long mills = previousDate.getTime();
        return (new Date()).getTime() - mills;
    }

    /** Converts the timeInSeconds to minutes and seconds, returning a string of that */
    public static String prettifyTime(long timeInSeconds)
    {
        // For example, 125 seconds gives 2 minutes, then 125 - 120 = 5 seconds: "2 minutes, 5
        // seconds".
        long minutes = TimeUnit.SECONDS.toMinutes(timeInSeconds);
        long seconds = TimeUnit.SECONDS.toSeconds(timeInSeconds) - TimeUnit.MINUTES.toSeconds(minutes);
        return StringUtil.format("%d minutes, %d seconds", minutes, seconds);
    }

    /**
     * Parses the log timestamp from a log message - ignoring any other details that may be
     * included on the same line (they must be separated from the date with a comma)
     */
    public static Date parseLogLineTimestamp(String logLine)
    {
        // Stays null, and is returned as null, when logLine is null or no piece parses.
        Date date = null;
        if (logLine != null)
            // Split for the time-stamp
            for (String line : logLine.split(","))
            {
                // Every comma-separated piece is tried in order, and the first one that parses
                // wins. A piece that fails is skipped silently.
                try
                {
                    date = FORMAT__TIME_STAMP.parse(line.trim());
                    if (date != null)
                        return date;
                } catch (ParseException ignore) { }
            }

        return date;
    }


    /** Expects seconds - gets millis */
    public static long getMillisecondsFromSeconds(long seconds)
    {
        // For example, 90 gives 90000.
        return seconds * 1000;
    }

}
