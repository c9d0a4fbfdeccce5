/*
 * Checks each dashboard widget's report against rows worked out by hand, over the deployments that
 * ArchivedTasks stores in a fresh archive. The archive is started once for the whole class in a
 * temporary folder and stopped after the last test. widget() asks a registry entry for its widget
 * on that archive and reports over one fixed range. ordered and lines turn the report's lines into
 * strings, kept in order or gathered as a set, for comparison.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.date;
import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.lines;
import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.ordered;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ArchivedTasks;
import com.torrotro.deployit.task.TaskArchive;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dashboard widgets on the deployments of ArchivedTasks, from 1 January noon to 31 March midnight (a start later
 * in the day than the end), rows worked out by hand.
 */
public class WidgetsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TaskArchive archive;

    @BeforeClass
    public static void archiveTasks() throws Exception {
        archive = ArchivedTasks.start(tmp.newFolder("repo"));
    }

    @AfterClass
    public static void stopRepository() {
        ArchivedTasks.stop();
    }

    private static Report widget(WidgetRegistry widget) {
        // The shared range, 1 January 12:00 to 31 March 00:00; tests that need another range call
        // getReport themselves.
        return widget.getWidget(archive).getReport(date(1, 1, 12, 0), date(3, 31, 0, 0));
    }

    @Test
    public void successPercentagesOfAllDeployments() {
        // 5 successful, 2 retried (failed), 1 cancelled (aborted) of 8
        assertEquals(Lists.newArrayList("noOfSuccessfulDeployments=62.5,noOfAbortedDeployments=12.5,noOfFailedDeployments=25"),
                ordered(widget(WidgetRegistry.DEPLOYMENTSUCCESS)));
        // A June range with no deployments gives no lines at all, not a row of zero percentages.
        assertEquals(0, WidgetRegistry.DEPLOYMENTSUCCESS.getWidget(archive).getReport(date(6, 1, 0, 0), date(6, 30, 0, 0)).getLines().size());
    }

    @Test
    public void trendsPerCompletionMonthUpToTheEndMonth() {
        // t8 completes on 1 April, after the range's months
        assertEquals(Lists.newArrayList(
                "month=Jan,noOfSuccessfulDeployments=1,noOfAbortedDeployments=0,noOfFailedDeployments=1,percentageSuccessfulDeployments=50",
                "month=Feb,noOfSuccessfulDeployments=2,noOfAbortedDeployments=1,noOfFailedDeployments=0,percentageSuccessfulDeployments=66.67",
                "month=Mar,noOfSuccessfulDeployments=1,noOfAbortedDeployments=0,noOfFailedDeployments=1,percentageSuccessfulDeployments=50"),
                ordered(widget(WidgetRegistry.DEPLOYMENTTREND)));
        // Feb above shows the rounding to two places: 2 successful of 3 gives 66.67.
        assertEquals(Lists.newArrayList("month=Jan,deploymentTime=2", "month=Feb,deploymentTime=6", "month=Mar,deploymentTime=1"),
                ordered(widget(WidgetRegistry.DEPLOYMENTTRENDPERCENTILE)));
        // May: 1 minute and 31 days; the 80th percentile of two is the longer
        assertEquals(Lists.newArrayList("month=Apr,deploymentTime=0", "month=May,deploymentTime=44640"),
                ordered(WidgetRegistry.DEPLOYMENTTRENDPERCENTILE.getWidget(archive).getReport(date(4, 1, 0, 0), date(5, 31, 0, 0))));
    }

    /**
     * Percentages are fractions of all 8: 5/8 = 62.5, 1/8 = 12.5, 2/8 = 25.
     */
    @Test
    public void durationFrequencyAroundTheMean() {
        // successful: 2, 4, 6, 1, 20 minutes; mean 396000 ms, sample deviation 463982 ms; limits 6:36, 14:19.98, 22:03.96
        assertEquals(Lists.newArrayList("interval=<7,deploymentPercent=80,numOfDeployment=4",
                "interval=7 - 14,deploymentPercent=0,numOfDeployment=0",
                "interval=14 - 22,deploymentPercent=20,numOfDeployment=1",
                "interval=>22,deploymentPercent=0,numOfDeployment=0"), ordered(widget(WidgetRegistry.DEPLOYMENTDURATION)));
        // one task: only the mean, the task in the last bucket
        assertEquals(Lists.newArrayList("interval=>1,deploymentPercent=100,numOfDeployment=1"),
                ordered(WidgetRegistry.DEPLOYMENTDURATION.getWidget(archive).getReport(date(5, 1, 0, 0), date(5, 31, 0, 0))));
    }

    @Test
    public void top5s() {
        // PetClinic: 3 clean, 2 retried of 5; Shop: 2 clean, 1 cancelled of 3
        assertEquals(Lists.newArrayList("applicationName=PetClinic,numOfDeployments=3,percentage=60",
                "applicationName=Shop,numOfDeployments=2,percentage=66.67"), ordered(widget(WidgetRegistry.TOP5SUCCESSFULDEPLOYMENTS)));
        // Only PetClinic has retries, 2 of its 5 = 40 percent; Shop's cancelled run is not counted
        // as a retry.
        assertEquals(Lists.newArrayList("applicationName=PetClinic,numOfDeployments=2,percentage=40"),
                ordered(widget(WidgetRegistry.TOP5RETRIEDDEPLOYMENTS)));
        // Only the first and fourth positions are fixed; the two 4:00 runs tie, so the whole
        // content is checked as a set below.
        List<String> longest = ordered(widget(WidgetRegistry.TOP5LONGESTRUNNINGDEPLOYMENTS));
        assertEquals("applicationName=Shop,environmentName=Prod,duration=20:00", longest.get(0));
        assertEquals("applicationName=PetClinic,environmentName=Prod,duration=1:00", longest.get(3));
        assertEquals(Sets.newHashSet("applicationName=Shop,environmentName=Prod,duration=20:00", "applicationName=PetClinic,environmentName=Dev,duration=4:00",
                "applicationName=Shop,environmentName=Dev,duration=4:00", "applicationName=PetClinic,environmentName=Prod,duration=1:00"),
                lines(widget(WidgetRegistry.TOP5LONGESTRUNNINGDEPLOYMENTS)));
    }
}
