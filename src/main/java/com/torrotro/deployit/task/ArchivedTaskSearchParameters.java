/*
 * Mutable search criteria built by chaining: each builder method changes this object and returns
 * it. The environment and application filters add to their lists, while the date and status
 * methods overwrite earlier settings. The copy constructor gives an object whose lists can change
 * without touching the original.
 */
package com.torrotro.deployit.task;

import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Collection;

import org.joda.time.DateTime;

/**
 * What to look for in the task archive. Filters of one kind are ORed (several environments), kinds are ANDed.
 * Dates are the tasks' start dates, compared by whole days.
 */
public class ArchivedTaskSearchParameters {

    /**
     * ANY is the value set here by default.
     */
    public enum Status {
        ANY, COMPLETED, CANCELLED, COMPLETED_AFTER_RETRY
    }

    /**
     * NONE is the default here; each date method picks its mode and fills in the date it needs.
     */
    public enum DateRangeSearch {
        NONE, AFTER, BEFORE, BETWEEN
    }

    /**
     * forApplication leaves version null and fills in only the name.
     */
    public static class Application {
        public final String name;
        public final String version;

        public Application(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }

    protected String orderBy;
    protected String taskUuid;
    protected String executedBy;
    protected Collection<TaskType> taskTypes = Lists.newArrayList();
    protected Collection<String> environments = Lists.newArrayList();
    protected Collection<Application> applications = Lists.newArrayList();
    protected Status status = Status.ANY;
    protected DateRangeSearch dateRangeSearch = DateRangeSearch.NONE;
    protected DateTime startDate;
    protected DateTime endDate;

    public ArchivedTaskSearchParameters() {
    }

    /**
     * The lists are copied into new ones; the Application objects and DateTimes are shared, which
     * is harmless because Application's fields are final and Joda DateTimes are immutable.
     */
    public ArchivedTaskSearchParameters(ArchivedTaskSearchParameters other) {
        this.orderBy = other.orderBy;
        this.taskUuid = other.taskUuid;
        this.executedBy = other.executedBy;
        this.taskTypes = Lists.newArrayList(other.taskTypes);
        this.environments = Lists.newArrayList(other.environments);
        this.applications = Lists.newArrayList(other.applications);
        this.status = other.status;
        this.dateRangeSearch = other.dateRangeSearch;
        this.startDate = other.startDate;
        this.endDate = other.endDate;
    }

    public ArchivedTaskSearchParameters withUniqueId(String taskId) {
        this.taskUuid = taskId;
        return this;
    }

    public ArchivedTaskSearchParameters toEnvironment(String environmentId) {
        environments.add(environmentId);
        return this;
    }

    /**
     * Tasks store the application's name, so an application id is reduced to its last segment.
     */
    public ArchivedTaskSearchParameters forApplication(String application) {
        // "Applications/shop" gives "shop"; an id without '/' stays whole, since lastIndexOf
        // returns -1 and substring starts at 0.
        applications.add(new Application(application.substring(application.lastIndexOf('/') + 1), null));
        return this;
    }

    public ArchivedTaskSearchParameters createdBetween(Calendar begin, Calendar end) {
        dateRangeSearch = DateRangeSearch.BETWEEN;
        startDate = new DateTime(begin);
        endDate = new DateTime(end);
        return this;
    }

    /**
     * Only endDate is set, so a startDate from an earlier createdBetween stays in place but is
     * ignored in BEFORE mode.
     */
    public ArchivedTaskSearchParameters createdOnOrBefore(Calendar date) {
        dateRangeSearch = DateRangeSearch.BEFORE;
        endDate = new DateTime(date);
        return this;
    }

    /**
     * Done without any failed step on the way.
     */
    public ArchivedTaskSearchParameters thatCompleted() {
        // Replaces any status set earlier.
        status = Status.COMPLETED;
        return this;
    }
}
