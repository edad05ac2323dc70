/*
 * Formats and parses dates with fixed patterns in the default locale and time zone. Each method
 * creates its own SimpleDateFormat, so calls share no formatter between threads. Format methods
 * return an empty string for a null date, and parse methods return null for null or unparseable
 * text.
 */
package com.dalretro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    public static String formatDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    public static String formatMonthDate(Date date){
        // MMM gives the month's short name in the default locale, so the text changes with the
        // device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    public static String formatIsoDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    public static String formatFileStamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    public static String formatYear(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        return date != null ? sdf.format(date) : "";
    }

    /**
     * A parse failure is printed and swallowed, so callers have to handle a null result.
     */
    public static Date parseIsoDateTime(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if(dateTime != null) {
            try {
                return sdf.parse(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Date parseIsoDate(String dateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if(dateTime != null) {
            try {
                return sdf.parse(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Minutes are not capped at 59: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, "02:05",
     * and 3600000 ms gives "60:00".
     */
    public static String formatDuration(int milliseconds){
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public static Date now(){
        return new Date();
    }
}
