/*
 * Builds a histogram of completed-deployment durations in a date range, placing bucket edges from
 * the mean and the sample standard deviation. getReport fetches all completed tasks at once and
 * returns an empty report when there are none. Otherwise the mean and then the deviation are
 * computed, which give up to five ascending limits. Each task is counted into the first bucket
 * whose limit exceeds its duration, or into an overflow bucket. Each bucket becomes a line holding
 * its interval in minutes, its percentage of tasks and its count.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class DeploymentsDurationFrequencyWidget extends DashboardWidgetBase {

    private static final String INTERVAL = "interval";
    private static final String DEPLOYMENT_PERCENT = "deploymentPercent";
    private static final String NUM_OF_DEPLOYMENT = "numOfDeployment";

    private final DecimalFormat format
            = new DecimalFormat( "#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)
    );

    public DeploymentsDurationFrequencyWidget(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public  static final Widget getInstance(TaskArchive taskArchive){
        return new DeploymentsDurationFrequencyWidget(taskArchive);
    }

    @Override
    public Report getReport(Date start, Date end) {

        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters()
                .createdBetween(start.getCalendar(), end.getCalendar())
                .thatCompleted();

        Collection<DeploymentTaskInfo> completedTasks = taskArchive.searchTasksWithoutLoadingSteps(parameters);

        // This guard keeps mean from dividing by a zero size.
        if (completedTasks.size() == 0){
            return new Report();
        } else {
            return generateReport(completedTasks);
        }
    }

    private Report generateReport(Collection<DeploymentTaskInfo> completedTasks) {
        final long average = mean(completedTasks);
        final long standardDeviation = standardDeviation(average, completedTasks);
        final List<Long> clusterLimits = clusterLimits(average, standardDeviation);
        return createDetails(completedTasks, clusterLimits);
    }

    /**
     * Integer division truncates the mean. For example, durations of 1000, 2000 and 4000 ms give
     * 2333.
     */
    private long mean(Collection<DeploymentTaskInfo> completedTasks) {
        long total = 0;
        for (DeploymentTaskInfo completedTask : completedTasks) {
            total += completedTask.getDurationInMillis();
        }
        return total / completedTasks.size();
    }

    /**
     * Sample deviation with n-1 in the denominator; a single task gives 0. For 1000, 2000 and 4000
     * around 2333, the squared deviations sum to 4666667. Halving with integer division gives
     * 2333333, and its square root truncates to 1527.
     */
    private long standardDeviation(long avgDeploymentDuration, Collection<DeploymentTaskInfo> completedTasks) {
        if (completedTasks.size() > 1) {
            long totalVariance = 0;
            for (DeploymentTaskInfo completedTask : completedTasks) {
                final long deviation = completedTask.getDurationInMillis() - avgDeploymentDuration;
                totalVariance += (deviation * deviation);
            }

            return (long) Math.sqrt(totalVariance / (completedTasks.size() - 1));
        } else return 0;
    }

    /**
     * Lower limits are added only when the deviation is positive and they stay above 0. With mean
     * 2333 and deviation 1527, mean-2sd is negative and is dropped, leaving [806, 2333, 3860,
     * 5387]. A deviation of 0 leaves just [mean].
     */
    private List<Long> clusterLimits(long average, long standardDeviation) {
        List<Long> clusterLimits = Lists.newArrayList();

        if (standardDeviation > 0 && average - standardDeviation - standardDeviation > 0) {
            clusterLimits.add(average - standardDeviation - standardDeviation);
        }
        if (standardDeviation > 0 && average - standardDeviation > 0) {
            clusterLimits.add(average - standardDeviation);
        }
        clusterLimits.add(average);

        if (standardDeviation > 0) {
            clusterLimits.add(average + standardDeviation);
            clusterLimits.add(average + standardDeviation + standardDeviation);
        }

        return clusterLimits;

    }

    private Report createDetails(Collection<DeploymentTaskInfo> completedTasks, List<Long> clusterLimits) {
        Report result = new Report();
        final int[] deploymentCount = cluster(completedTasks, clusterLimits);
        final int totalCompletedTasks = completedTasks.size();

        // With one task the limits are just [mean]. That task equals the mean, so it falls in the
        // overflow bucket, and only the ">" line appears, at 100%.
        if (totalCompletedTasks > 1) {
            Report.ReportLine firstLine = result.addLine();
            firstLine.addValue(INTERVAL, "<" + formatToMins(Math.round(clusterLimits.get(0))));
            firstLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(deploymentCount[0], totalCompletedTasks)));
            firstLine.addValue(NUM_OF_DEPLOYMENT, format.format(deploymentCount[0]));
        }
        for (int i = 1; i < clusterLimits.size(); i++) {
            Report.ReportLine line = result.addLine();
            // Line i shows bucket i: durations from limit i-1 up to, but not including, limit i.
            line.addValue(INTERVAL, formatToMins(Math.round(clusterLimits.get(i-1))) + " - " + formatToMins(clusterLimits.get(i)));
            line.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(deploymentCount[i], totalCompletedTasks)));
            line.addValue(NUM_OF_DEPLOYMENT, format.format(deploymentCount[i]));
        }

        // The overflow bucket holds durations at or above the top limit. With four limits this is
        // deploymentCount[4].
        Report.ReportLine lastLine = result.addLine();
        lastLine.addValue(INTERVAL, ">" + formatToMins(clusterLimits.get(clusterLimits.size() - 1)));
        lastLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(deploymentCount[deploymentCount.length - 1], totalCompletedTasks)));
        lastLine.addValue(NUM_OF_DEPLOYMENT, format.format(deploymentCount[deploymentCount.length - 1]));

        return result;
    }

    /**
     * One slot per limit plus an overflow slot; a duration equal to a limit moves up a slot
     * because the test is strict. With limits [806, 2333, 3860, 5387], durations 1000, 2000 and
     * 4000 land in slots 1, 1 and 3.
     */
    private int[] cluster(Collection<DeploymentTaskInfo> completedTasks, List<Long> clusterLimits) {
        final int[] clusterOfTasks = new int[clusterLimits.size() + 1];

        for (DeploymentTaskInfo completedTask : completedTasks) {
            boolean notAdded = true;
            for (int i = 0; i < clusterLimits.size(); i++){
                Long limit = clusterLimits.get(i);
                if (completedTask.getDurationInMillis() < limit) {
                    clusterOfTasks[i]++;
                    notAdded = false;
                    break;
                }
            }
            if (notAdded) {
                clusterOfTasks[clusterLimits.size()]++;
            }
        }

        return clusterOfTasks;
    }

}
