/*
 * Checks each report class against the fixed archive of ArchivedTasks by comparing its lines with
 * rows worked out by hand. The archive is built once in a temporary folder and stopped after the
 * last test. Lines are compared as sets through lines, or as a list through ordered where order
 * matters. Most tests use the range date(1, 1, 0, 0) to date(3, 31, 0, 0), and the counts show
 * that this range reaches t8, which starts at 23:50 on the end day.
 */
package com.torrotro.deployit.core.rest.api.reports;

import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.date;
import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.lines;
import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.ordered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.jcr.grouping.Count;
import com.torrotro.deployit.jcr.grouping.Duration;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reports on the deployments of ArchivedTasks, rows worked out by hand from its table.
 */
public class ReportsTest {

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

    @Test
    public void tasksInDateRange() {
        Report report = new TasksInDateRangeReport(archive).report(date(1, 1, 0, 0), date(3, 31, 0, 0));
        // The eight lines are t1 to t8. t8 counts despite its late start, while the CONTROL task
        // t11 is left out even though it falls inside the range.
        assertEquals(8, report.getLines().size());
        assertTrue(lines(report).containsAll(Sets.newHashSet(
                "user=alice,status=CANCELLED,startDate=2023-02-05T10:00:00.000+0000,completionDate=2023-02-05T10:01:00.000+0000,package=Shop/1.0,environment=Dev,type=Initial",
                "user=bob,status=DONE,startDate=2023-02-15T10:00:00.000+0000,completionDate=2023-02-15T10:06:00.000+0000,package=PetClinic/2.0,environment=Dev,type=Upgrade",
                "user=bob,status=DONE,startDate=2023-03-01T10:00:00.000+0000,completionDate=2023-03-01T10:01:00.000+0000,package=PetClinic/1.0,environment=Prod,type=Undeployment")));
    }

    @Test
    public void deploymentsForEnvironmentAreTheLatestPerApplicationWithoutUndeployments() {
        // With the cutoff date(2, 10, 0, 0), Dev holds PetClinic from t1 and Shop from t4, and the
        // cancelled t3 does not appear. Each date is the completion time, so t1 shows its start
        // plus 2 minutes.
        assertEquals(Lists.newArrayList("application=PetClinic,version=1.0,user=alice,date=2023-01-10T10:02:00.000+0000",
                "application=Shop,version=1.0,user=alice,date=2023-02-06T10:04:00.000+0000"),
                ordered(new DeploymentsForEnvironmentReport(archive).report("Environments/Dev", date(2, 10, 0, 0))));
        // On Prod before date(3, 2, 0, 0), the latest PetClinic task is the undeployment t6, so
        // PetClinic drops out and no line is left.
        assertEquals(0, new DeploymentsForEnvironmentReport(archive).report("Environments/Prod", date(3, 2, 0, 0)).getLines().size());
        // t8 completes at 00:10 the next day, and that completion is the date shown.
        assertEquals(Lists.newArrayList("application=PetClinic,version=2.0,user=bob,date=2023-03-05T10:20:00.000+0000",
                "application=Shop,version=1.0,user=alice,date=2023-04-01T00:10:00.000+0000"),
                ordered(new DeploymentsForEnvironmentReport(archive).report("Environments/Prod", date(3, 31, 0, 0))));
    }

    @Test
    public void stateBreakdownCountsDoneTasksOncePerRequestedName() {
        DeploymentsStateBreakdownReport breakdown = new DeploymentsStateBreakdownReport(archive);
        // Success counts every DONE task, including those with failures and undeployments:
        // PetClinic has t1, t2, t5, t6 and t7, and Shop has t4 and t8 but not the cancelled t3. A
        // requested name with no tasks still gets a zero line.
        assertEquals(Sets.newHashSet("entityName=PetClinic,noOfSuccessfulDeployments=5", "entityName=Shop,noOfSuccessfulDeployments=2",
                "entityName=Empty,noOfSuccessfulDeployments=0"),
                lines(breakdown.report(ids("Applications/PetClinic", "Applications/Shop", "Applications/Empty"), date(1, 1, 0, 0), date(3, 31, 0, 0), ReportFilterType.APPLICATION)));
        // By environment, the same rule gives Dev t1, t4 and t5, and Prod t2, t6, t7 and t8.
        assertEquals(Sets.newHashSet("entityName=Dev,noOfSuccessfulDeployments=3", "entityName=Prod,noOfSuccessfulDeployments=4"),
                lines(breakdown.report(ids("Environments/Dev", "Environments/Prod"), date(1, 1, 0, 0), date(3, 31, 0, 0), ReportFilterType.ENVIRONMENT)));
        // Here the failed column counts cancelled tasks: Dev's 1 is t3, and Prod's 0 shows that
        // failure counts on DONE tasks do not make those tasks failed.
        assertEquals(Sets.newHashSet("environmentName=Dev,noOfSuccessfulDeployments=3,noOfFailedDeployments=1",
                "environmentName=Prod,noOfSuccessfulDeployments=4,noOfFailedDeployments=0",
                "environmentName=Test,noOfSuccessfulDeployments=0,noOfFailedDeployments=0"),
                lines(new DeploymentsStateBreakdownPerEnvironmentReport(archive).report(
                        Lists.newArrayList("Environments/Dev", "Environments/Prod", "Environments/Test"), date(1, 1, 0, 0), date(3, 31, 0, 0))));
    }

    @Test
    public void keyIndicatorsPerApplicationAndEnvironment() {
        // Here a DONE task with failures counts as failed, a cancelled one as aborted, and the
        // average covers successes only. On Prod, PetClinic's one success is t6, which gives 1
        // minute, while t2 and t7 are failed. On Dev, PetClinic averages t1 and t5, (2 + 6) / 2 =
        // 4 minutes.
        assertEquals(Sets.newHashSet(
                "application=PetClinic,environment=Dev,noOfSuccessfulDeployments=2,noOfFailedDeployments=0,noOfAbortedDeployments=0,averageDuration=00:04:00",
                "application=PetClinic,environment=Prod,noOfSuccessfulDeployments=1,noOfFailedDeployments=2,noOfAbortedDeployments=0,averageDuration=00:01:00",
                "application=Shop,environment=Dev,noOfSuccessfulDeployments=1,noOfFailedDeployments=0,noOfAbortedDeployments=1,averageDuration=00:04:00",
                "application=Shop,environment=Prod,noOfSuccessfulDeployments=1,noOfFailedDeployments=0,noOfAbortedDeployments=0,averageDuration=00:20:00"),
                lines(new DeploymentsKeyIndicator(archive).report(date(1, 1, 0, 0), date(3, 31, 0, 0))));
    }

    @Test
    public void keyIndicatorsAggregatedByEnvironmentAndByApplication() {
        AggregatedDeploymentsKeyIndicator indicator = new AggregatedDeploymentsKeyIndicator(archive);
        // Prod averages its successes t6 and t8, (1 + 20) / 2 = 10.5 minutes, shown as 00:10:30.
        assertEquals(Sets.newHashSet(
                "entityName=Dev,noOfSuccessfulDeployments=3,noOfFailedDeployments=0,noOfAbortedDeployments=1,averageDuration=00:04:00",
                "entityName=Prod,noOfSuccessfulDeployments=2,noOfFailedDeployments=2,noOfAbortedDeployments=0,averageDuration=00:10:30"),
                lines(indicator.report(date(1, 1, 0, 0), date(3, 31, 0, 0), ReportFilterType.ENVIRONMENT, ids("Environments/Dev", "Environments/Prod"))));
        // PetClinic succeeds with t1, t5 and t6, (2 + 6 + 1) / 3 = 3 minutes; Shop succeeds with
        // t4 and t8, (4 + 20) / 2 = 12 minutes.
        assertEquals(Sets.newHashSet(
                "entityName=PetClinic,noOfSuccessfulDeployments=3,noOfFailedDeployments=2,noOfAbortedDeployments=0,averageDuration=00:03:00",
                "entityName=Shop,noOfSuccessfulDeployments=2,noOfFailedDeployments=0,noOfAbortedDeployments=1,averageDuration=00:12:00"),
                lines(indicator.report(date(1, 1, 0, 0), date(3, 31, 0, 0), ReportFilterType.APPLICATION, ids("Applications/PetClinic", "Applications/Shop"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupingCountsAndCollectsDurations() {
        ArchivedTaskSearchParameters onDev = new ArchivedTaskSearchParameters().toEnvironment("Environments/Dev")
                .createdBetween(date(1, 1, 0, 0).getCalendar(), date(3, 31, 0, 0).getCalendar());
        // Each row is a map holding the application name, the count and the list of durations,
        // each under the key given to its column.
        List<Map<String, Object>> rows = Lists.newArrayList(archive.searchTasksWithoutLoadingSteps(onDev,
                new GroupBy(Lists.newArrayList("applicationName"), new Count("count"), new Duration("durations"))));
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            List<Long> durations = (List<Long>) row.get("durations");
            // Sorted so that the check does not depend on the order in which the durations come.
            Collections.sort(durations);
            assertEquals(2, row.get("count"));
            // Durations are in milliseconds. PetClinic has t1 and t5, at 2 and 6 minutes, and Shop
            // has t3 and t4, at 1 and 4 minutes, so the cancelled task is included; t11 is not,
            // since both counts are 2.
            assertEquals(row.get("applicationName").equals("PetClinic") ? Lists.newArrayList(120000L, 360000L) : Lists.newArrayList(60000L, 240000L), durations);
        }
        // Hours do not wrap at 24: 26 h 2 min 5 s, which is 93725000 ms, formats as 26:02:05.
        assertEquals("26:02:05", ReportUtils.formatToHoursMinsSecs(((26 * 60 + 2) * 60 + 5) * 1000L));
    }

    static List<ConfigurationItemId> ids(String... ids) {
        // Each id is given a null second argument. The reports name each line by the last segment
        // of the id, so Applications/PetClinic gives PetClinic.
        List<ConfigurationItemId> list = Lists.newArrayList();
        for (String id : ids) {
            list.add(new ConfigurationItemId(id, null));
        }
        return list;
    }
}
