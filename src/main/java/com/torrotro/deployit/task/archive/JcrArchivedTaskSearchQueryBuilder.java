/*
 * Builds a JCR query-object-model query that finds archived task nodes matching the inherited
 * search parameters. buildQuery runs the append steps in a fixed order. Each step reads the
 * inherited search fields and adds either nothing or one or two constraints to a shared list. The
 * list is then ANDed into one constraint over a single selector on deployit:task nodes, with an
 * optional ascending ordering. The environment step always adds a constraint, so the list handed
 * to the AND fold is never empty.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.QueryManager;
import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Ordering;
import javax.jcr.query.qom.QueryObjectModel;
import javax.jcr.query.qom.QueryObjectModelFactory;
import javax.jcr.query.qom.Selector;

import org.joda.time.DateTime;

/**
 * Extends the search parameters so the fields it copies through super(parameters) can be read
 * directly by the append helpers.
 */
public class JcrArchivedTaskSearchQueryBuilder extends ArchivedTaskSearchParameters {

    /**
     * Creates the JCR Values that become query literals in addConstraint.
     */
    private final ValueFactory values;
    private final QueryObjectModelFactory queries;
    /**
     * Every property and descendant-node constraint names this selector, so it must match the
     * selector created in buildQuery.
     */
    static final String TASK_SELECTOR_NAME = "task";

    public JcrArchivedTaskSearchQueryBuilder(QueryManager queryManager, ValueFactory valueFactory, ArchivedTaskSearchParameters parameters) {
        super(parameters);
        this.values = valueFactory;
        this.queries = queryManager.getQOMFactory();
    }

    /**
     * The order of the append calls sets the order of the AND fold but not which nodes match.
     */
    public QueryObjectModel buildQuery() throws RepositoryException {
        List<Constraint> constraints = Lists.newArrayList();
        appendTaskUuidCriteria(constraints);
        appendTaskTypeCriteria(constraints);
        appendEnvironmentCriteria(constraints);
        appendApplicationCriteria(constraints);
        appendExecutedByCriteria(constraints);
        appendStatusCriteria(constraints);
        appendDateRangeCriteria(constraints);

        // Null when no orderBy is set.
        Ordering[] ordering = createOrderBy();

        final Selector selector = queries.selector("deployit:task", TASK_SELECTOR_NAME);
        // The AND fold nests the list left to right, for example [uuid, env, status] becomes
        // and(and(uuid, env), status).
        return queries.createQuery(selector, and(constraints), ordering, null);
    }

    /**
     * Sorts ascending on the property named by orderBy; no descending option is built here.
     */
    private Ordering[] createOrderBy() throws RepositoryException {
        if (orderBy != null) {
            return new Ordering[]{queries.ascending(queries.propertyValue(TASK_SELECTOR_NAME, orderBy))};
        } else {
            return null;
        }
    }

    private void appendTaskUuidCriteria(List<Constraint> constraints) throws RepositoryException {
        // A null, empty or whitespace-only uuid adds no constraint, so the search is not narrowed
        // to one task.
        if (isNotBlank(taskUuid)) {
            constraints.add(equalConstraint("$id", taskUuid));
        }
    }

    /**
     * nullToEmpty lets null pass the trim, for example null becomes "", and "  " trims to "", both
     * counting as blank.
     */
    private static boolean isNotBlank(String s) {
        return !Strings.nullToEmpty(s).trim().isEmpty();
    }

    private void appendTaskTypeCriteria(List<Constraint> constraints) throws RepositoryException {
        // With no task types selected, no type filter is added; two types become or(type1, type2)
        // so a task of either type matches.
        if (taskTypes.isEmpty()) {
            return;
        }
        List<Constraint> taskTypeConstraints = Lists.newArrayList();
        for (TaskType tt : taskTypes) {
            taskTypeConstraints.add(taskTypeConstraint(tt));
        }
        constraints.add(or(taskTypeConstraints));
    }

    private void appendEnvironmentCriteria(List<Constraint> constraints) throws RepositoryException {
        if (environments.isEmpty()) {
            // special case: require /tasks/**
            constraints.add(queries.descendantNode(TASK_SELECTOR_NAME, "/tasks"));
            return;
        }

        // Each environment becomes a descendant-of-path constraint, and a task under any of the
        // chosen environment paths matches.
        List<Constraint> environmentConstraints = Lists.newArrayList();
        for (String environment : environments) {
            environmentConstraints.add(environmentConstraint(environment));
        }
        constraints.add(or(environmentConstraints));
    }

    private void appendApplicationCriteria(List<Constraint> constraints) throws RepositoryException {
        // No applications means no application filter at all.
        if (applications.isEmpty()) {
            return;
        }

        List<Constraint> applicationConstraints = Lists.newArrayList();
        for (Application application : applications) {
            applicationConstraints.add(applicationConstraint(application));
        }
        constraints.add(or(applicationConstraints));
    }

    private void appendExecutedByCriteria(List<Constraint> constraints) throws RepositoryException {
        if (isNotBlank(executedBy)) {
            constraints.add(equalConstraint("ownerUser", executedBy));
        }
    }

    private void appendStatusCriteria(List<Constraint> constraints) throws RepositoryException {
        // status must be non-null for the switch; any value without a case adds no constraint.
        switch (status) {
            case COMPLETED:
                // A completed task is DONE with failureCount 0; a task that reached DONE with
                // failureCount 2 is matched instead by COMPLETED_AFTER_RETRY.
                constraints.add(queries.and(equalConstraint("state", TaskExecutionState.DONE.name()), equalConstraint("failureCount", 0L)));
                break;
            case CANCELLED:
                constraints.add(equalConstraint("state", TaskExecutionState.CANCELLED.name()));
                break;
            case COMPLETED_AFTER_RETRY:
                Constraint stateConstraint = equalConstraint("state", TaskExecutionState.DONE.name());
                Constraint failureConstraint = greaterThanConstraint("failureCount", 0L);
                constraints.add(queries.and(stateConstraint, failureConstraint));
                break;
            default:
                // no status specific criteria
                break;
        }
    }

    private void appendDateRangeCriteria(List<Constraint> constraints) throws RepositoryException {
        // dateRangeSearch must be non-null. Every branch filters on the task's startDate property.
        switch (dateRangeSearch) {
            case AFTER: {
                // Widens to the start of the day so the whole start day counts, for example 10:30
                // becomes 00:00:00.000.
                DateTime startDateAsCal = cloneAndSetTimeToStartOfDay(startDate);
                constraints.add(greaterThanOrEqualConstraint("startDate", startDateAsCal));
                break;
            }
            case BEFORE: {
                DateTime endDateAsCal = cloneAndSetTimeToEndOfDay(endDate);
                constraints.add(lessThanOrEqualConstraint("startDate", endDateAsCal));
                break;
            }
            case BETWEEN: {
                // Both ends are whole days, so a start at 10:30 on one day and an end at 08:00 on
                // a later day become 00:00:00.000 and 23:59:59.999 of those days, inclusive.
                DateTime betweenStartDate = cloneAndSetTimeToStartOfDay(startDate);
                DateTime betweenEndDate = cloneAndSetTimeToEndOfDay(endDate);
                Constraint startConstraint = greaterThanOrEqualConstraint("startDate", betweenStartDate);
                Constraint endConstraint = lessThanOrEqualConstraint("startDate", betweenEndDate);
                constraints.add(startConstraint);
                constraints.add(endConstraint);
                break;
            }
            default: // no constraints
                break;
        }
    }

    private Constraint notEqualConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.not.equal.to", values.createValue(value));
    }

    private Constraint equalConstraint(String propName, String value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    private Constraint equalConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.equal.to", values.createValue(value));
    }

    private Constraint greaterThanConstraint(String propName, long value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.greater.than", values.createValue(value));
    }

    private Constraint greaterThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        // The Joda DateTime is converted to a GregorianCalendar because the ValueFactory builds
        // date values from a Calendar.
        return addConstraint(propName, "jcr.operator.greater.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    private Constraint lessThanOrEqualConstraint(String propName, DateTime value) throws RepositoryException {
        return addConstraint(propName, "jcr.operator.less.than.or.equal.to", values.createValue(value.toGregorianCalendar()));
    }

    /**
     * The operator strings are the JCR query-object-model operator constants; the value is wrapped
     * as a literal and compared with the named property of the task selector.
     */
    private Constraint addConstraint(String propName, String op, Value v) throws RepositoryException {
        return queries.comparison(queries.propertyValue(TASK_SELECTOR_NAME, propName), op, queries.literal(v));
    }

    private Constraint environmentConstraint(String environment) throws InvalidQueryException, RepositoryException {
        // The environment id is encoded before being placed in the path, so the path matches the
        // one JcrTaskArchive produces for that environment.
        String path = "/tasks/" + JcrTaskArchive.encodeEnvironmentId(environment);
        return queries.descendantNode(TASK_SELECTOR_NAME, path);
    }

    private Constraint applicationConstraint(Application application) throws RepositoryException {
        Constraint c = equalConstraint("application", application.name);
        // Without a version, every version of the named application matches.
        if (application.version != null) {
            c = queries.and(c, equalConstraint("version", application.version));
        }
        return c;
    }

    private Constraint taskTypeConstraint(TaskType taskType) throws RepositoryException {
        // The task type's toString form is what is compared with the deploymentType property.
        return equalConstraint("deploymentType", taskType.toString());
    }

    private Constraint and(List<Constraint> constraints) throws RepositoryException {
        // An empty list would have no first element to start the fold, so it is rejected up front.
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into AND constraint.");
        Constraint c = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            c = queries.and(c, constraints.get(i));
        }
        return c;
    }

    private Constraint or(List<Constraint> constraints) throws RepositoryException {
        Checks.checkTrue(!constraints.isEmpty(), "List of constraints may not be empty to combine into OR constraint.");
        // Folds left to right, for example [a, b, c] becomes or(or(a, b), c).
        Constraint c = constraints.get(0);
        for (int i = 1; i < constraints.size(); i++) {
            c = queries.or(c, constraints.get(i));
        }
        return c;
    }

    private static DateTime cloneAndSetTimeToStartOfDay(DateTime date) {
        // Joda DateTime is immutable, so each with call returns a new instance, and the caller's
        // date keeps its time. The hour is set in the DateTime's own time zone.
        return date.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    private static DateTime cloneAndSetTimeToEndOfDay(DateTime date) {
        // 23:59:59.999 is the last millisecond of the day, so a less-than-or-equal check includes
        // the whole end day.
        return date.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(999);
    }
}
