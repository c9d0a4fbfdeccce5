/*
 * Drives ReportResource directly, without HTTP, against the archive of ArchivedTasks, which is
 * built once in a temporary folder. The resource is created with its no-argument constructor, so
 * the archive is put into its private taskArchive field by reflection before any test runs, and
 * the repository is stopped after the last test. One test reads the CSV attachment headers and
 * body, and the others expect IncorrectArgumentException for requests the resource rejects.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.core.rest.api.reports.ArchivedTasks.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.rest.api.reports.ArchivedTasks;
import com.torrotro.deployit.core.rest.resteasy.CsvMessageProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ReportResource on the deployments of ArchivedTasks: CSV attachments, and the requests it answers with 400
 * (IncorrectArgumentException).
 */
public class ReportResourceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final ReportResource resource = new ReportResource();

    @BeforeClass
    public static void archiveTasks() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, so this line ties
        // the test to the resource's field name.
        Field archive = ReportResource.class.getDeclaredField("taskArchive");
        archive.setAccessible(true);
        archive.set(resource, ArchivedTasks.start(tmp.newFolder("repo")));
    }

    @AfterClass
    public static void stopRepository() {
        ArchivedTasks.stop();
    }

    @Test
    public void reportAsCsvAttachment() throws Exception {
        // With the cutoff date(2, 10, 0, 0), the Dev report holds PetClinic from t1 and Shop from
        // t4. The filename carries the id with its slash turned into an underscore, and the cutoff
        // as yyyyMMdd.
        Response response = resource.deploymentsForEnvironment("Environments/Dev", date(2, 10, 0, 0), "text/csv");
        assertEquals("attachment; filename=deployments-Environments_Dev-20230210.csv", response.getMetadata().getFirst("Content-Disposition"));
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // The provider writes the columns as application, date, user, version, and no newline
        // follows the last row.
        new CsvMessageProvider().writeTo(response.getEntity(), Report.class, Report.class, null, new MediaType("text", "csv"), null, csv);
        assertEquals("\"application\",\"date\",\"user\",\"version\"\n"
                + "\"PetClinic\",\"2023-01-10T10:02:00.000+0000\",\"alice\",\"1.0\"\n"
                + "\"Shop\",\"2023-02-06T10:04:00.000+0000\",\"alice\",\"1.0\"", csv.toString());

        assertEquals("attachment; filename=deployments-key-indicator-20230101-20230331.csv",
                resource.deploymentsKeyIndicator(date(1, 1, 0, 0), date(3, 31, 0, 0), "text/csv").getMetadata().getFirst("Content-Disposition"));
        // Only the text/csv request gets an attachment header; asking for XML leaves
        // Content-Disposition unset.
        assertNull(resource.deploymentsKeyIndicator(date(1, 1, 0, 0), date(3, 31, 0, 0), "application/xml").getMetadata().getFirst("Content-Disposition"));
    }

    @Test(expected = Checks.IncorrectArgumentException.class)
    public void unknownWidgetIsABadRequest() {
        resource.getDashboardWidgetReport("nope", date(1, 1, 0, 0), date(3, 31, 0, 0));
    }

    @Test(expected = Checks.IncorrectArgumentException.class)
    public void endBeforeBeginIsABadRequest() {
        resource.getDashboardWidgetReport("deploymentSuccess", date(3, 31, 0, 0), date(1, 1, 0, 0));
    }

    @Test(expected = Checks.IncorrectArgumentException.class)
    public void unknownFilterTypeIsABadRequest() {
        // host is not a filter type the resource accepts, whereas application, used in the next
        // test, is.
        resource.deploymentsStateBreakdown("host", date(1, 1, 0, 0), date(3, 31, 0, 0), null, new ConfigurationItemIds());
    }

    @Test(expected = Checks.IncorrectArgumentException.class)
    public void absentIdsAreABadRequest() {
        // The filter type is valid here, so the null ids alone cause the rejection.
        resource.deploymentsKeyIndicatorAggregatedByFilterType("application", date(1, 1, 0, 0), date(3, 31, 0, 0), null, null);
    }
}
