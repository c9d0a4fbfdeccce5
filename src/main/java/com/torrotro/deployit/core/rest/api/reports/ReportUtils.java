/*
 * Formats a duration given in milliseconds as zero-padded hours, minutes and seconds for reports.
 */
package com.torrotro.deployit.core.rest.api.reports;

import java.util.concurrent.TimeUnit;

public class ReportUtils {

    /** 3725000 ms gives "01:02:05". */
    public static String formatToHoursMinsSecs(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Only minutes past whole hours are kept, and hours never wrap, so 90000000 ms gives
        // 25:00:00.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
