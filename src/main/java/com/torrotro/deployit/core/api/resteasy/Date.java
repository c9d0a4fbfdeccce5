/*
 * Parses a request parameter into a Calendar when constructed and writes it back with the same
 * pattern in toString, so a day that comes in goes out as a day.
 */
package com.torrotro.deployit.core.api.resteasy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A moment as a request parameter: "yyyy-MM-dd'T'HH:mm:ss.SSSZ" or a day "yyyy-MM-dd"; written in its pattern.
 */
public class Date implements Comparable<Date> {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private final Calendar calendar = Calendar.getInstance();

    private final String pattern;

    public Date(String text) {
        // The pattern is chosen by length alone: exactly ten characters, the length of yyyy-MM-dd,
        // means a day, and any other length means the full pattern.
        this.pattern = text.length() == DAY_PATTERN.length() ? DAY_PATTERN : DEFAULT_PATTERN;
        try {
            calendar.setTime(new SimpleDateFormat(pattern).parse(text));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of the form " + pattern + ": " + text, e);
        }
    }

    public Date(Calendar calendar, String pattern) {
        // Only the instant is copied, so later changes to the given calendar do not reach this
        // Date.
        this.calendar.setTimeInMillis(calendar.getTimeInMillis());
        this.pattern = pattern;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int compareTo(Date other) {
        return calendar.compareTo(other.calendar);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }
}
