package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.TaskArchive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers for the dashboard widgets. Each subclass sets taskArchive in its constructor.
 */
abstract class DashboardWidgetBase implements Widget {

    protected TaskArchive taskArchive;

    /**
     * English three-letter month names, e.g. "Jan", used as month keys. SimpleDateFormat is not
     * thread-safe, and this instance is per widget.
     */
    final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);

    protected final double getPercentage(double numOfDeployment, double totalDeployment) {

        // Rejects a count above the total. A zero total returns 0 instead of dividing by zero.
        // Example: 3 of 4 gives 75.0.
        Preconditions.checkArgument(numOfDeployment <= totalDeployment,
                "Number of deplyments in a state passed to the percentage function cannot be greater than total number of deployments!" +
                        " numOfDeployment :" + numOfDeployment + "totalDeployment:" + totalDeployment);

        return totalDeployment == 0 ? 0 : numOfDeployment / totalDeployment * 100;
    }

    /**
     * Minutes, then seconds padded to two digits. Example: 125000 ms gives "2:05".
     */
    final String formatToMinsAndSecs(long time) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(time)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time));
        String secondValue = String.valueOf(seconds);
        if (seconds < 10) {
            secondValue = "0".concat(secondValue);
        }
        return String.format("%d:%s", TimeUnit.MILLISECONDS.toMinutes(time), secondValue);
    }

    protected final String formatToMins(long time){
        final long totalMinutes = TimeUnit.MILLISECONDS.toMinutes(time);
        // Rounds half up to whole minutes. 90000 ms (1 min 30 s) gives "2"; 89000 ms gives "1".
        final long extraMinute = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(totalMinutes) >= 30 ? 1 : 0;
        return String.format("%d", totalMinutes + extraMinute);
    }

    /**
     * Creates a map with one entry per month between the start and end dates,
     * each holding the data produced by the factory for that month
     * @param start Start date
     * @param end End date
     * @param dataFactory Creates the initial data for a month
     * @param <T> Type of the data
     * @return Map with data
     */
    protected<T> Map<String, T> initializeMap(Date start, Date end, Function<String, T> dataFactory) {
        Map<String, T> data = Maps.newLinkedHashMap();

        // Cloned so that resetting the day and adding months leaves the caller's dates untouched.
        Calendar startCal = (Calendar) start.getCalendar().clone();
        startCal.set(Calendar.DAY_OF_MONTH, 1);

        Calendar endCal = (Calendar) end.getCalendar().clone();
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));

        // End is moved to its month's last day, so end's month is included whatever the times of day.
        while (startCal.compareTo(endCal) <= 0) {
            String month = monthFormat.format(startCal.getTime());
            // Keys carry no year. In a range longer than twelve months, a repeated month name
            // replaces the earlier value but keeps its first position in the LinkedHashMap.
            data.put(month, dataFactory.apply(month));
            startCal.add(Calendar.MONTH, 1);
        }

        return data;
    }
}
