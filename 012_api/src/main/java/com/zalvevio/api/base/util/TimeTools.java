/*
 * Formats a millisecond duration as readable text built from day, hour, minute, second and
 * millisecond counts.
 */
package com.zalvevio.api.base.util;

import java.util.concurrent.TimeUnit;

public class TimeTools {

    public static String getHumanReadableTime(long milliseconds) {
        String tmp = "";
        // Peels off each unit in turn, subtracting its whole amount so the next unit sees only the
        // remainder; e.g. 3,660,000 ms gives 0 days, 1 hour, 1 minute, 0 seconds and 0 millis.
        long residual = milliseconds;
        long days = TimeUnit.MILLISECONDS.toDays(residual);
        residual = residual - TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(residual);
        residual = residual - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(residual);
        residual = residual - TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(residual);
        residual = residual - TimeUnit.SECONDS.toMillis(seconds);
        long millis = residual;

        // Only nonzero parts are printed, joined by spaces, and " and" goes before the last
        // nonzero part when an earlier part exists. For example, 3,660,000 ms becomes the hour
        // text, " and", then the minute text. Zero or negative input yields an empty string, since
        // no part is above zero.
        if (days > 0)
            tmp = StringTools.getCountString(days, "day");
        if (hours > 0) {
            if (days > 0 && minutes == 0 && seconds == 0 && millis == 0)
                tmp += " and";
            tmp += ((tmp.isEmpty()) ? "" : " ") + StringTools.getCountString(hours, "hour");
        }
        if (minutes > 0) {
            if ((days > 0 || hours > 0) && seconds == 0 && millis == 0)
                tmp += " and";
            tmp += ((tmp.isEmpty()) ? "" : " ") + StringTools.getCountString(minutes, "minute");
        }
        if (seconds > 0) {
            if ((days > 0 || hours > 0 || minutes > 0) && millis == 0)
                tmp += " and";
            tmp += ((tmp.isEmpty()) ? "" : " ") + StringTools.getCountString(seconds, "second");
        }
        if (millis > 0) {
            if (days > 0 || hours > 0 || minutes > 0 || seconds > 0)
                tmp += " and";
            tmp += ((tmp.isEmpty()) ? "" : " ") + StringTools.getCountString(millis, "millisecond");
        }
        return tmp;
    }
}
