package com.app.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for handling date and time formatting operations.
 */
public class DateTimeUtils {
    private static final String TAG = "DateTimeUtils";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix keeps the product in long arithmetic.
     */
    public static final long ONE_DAY = 24L * 60 * 60 * 1000;
    public static final long ONE_WEEK = ONE_DAY * 7;

    /**
     * Formats an ISO 8601 formatted date string to a more readable format.
     *
     * @param dateStr the date string in ISO 8601 format (e.g., 2023-04-05T10:15:30.000Z)
     * @return the formatted date string (e.g., Apr 5, 2023) or null if parsing fails
     */
    public static String formatDate(String dateStr) {
        Log.i(TAG, "formatDate: " + dateStr);

        // The pattern requires exactly three millisecond digits and a literal Z, so input like
        // 2023-04-05T10:15:30Z fails to parse and yields null.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Input timestamps are interpreted as GMT
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            // A null dateStr is not caught here; only ParseException is handled.
            Date date = isoDateFormat.parse(dateStr);
            // The output formatter uses the device's default time zone, so a late-evening GMT
            // timestamp can show as the next or previous day.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
            Log.i(TAG, "formatDate: " + date.toString());
            return formatter.format(date);
        } catch (ParseException e) {
            Log.e(TAG, "formatDate: ", e);
            return null;
        }
    }
}
