package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.TestRepository;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.CANCELLED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState.DONE;

/**
 * A Jackrabbit repository in a temp dir with the archived deployments of PetClinic and Shop to Dev and Prod in
 * January to March 2023 (start, minutes; t8 completes on 1 April), and two in April/May with very different durations:
 * <pre>
 * t1 PetClinic 1.0 Dev  INITIAL   DONE            01-10 10:00  2   alice
 * t2 PetClinic 1.0 Prod INITIAL   DONE, 1 failure 01-20 10:00  10  bob
 * t3 Shop 1.0      Dev  INITIAL   CANCELLED       02-05 10:00  1   alice
 * t4 Shop 1.0      Dev  INITIAL   DONE            02-06 10:00  4   alice
 * t5 PetClinic 2.0 Dev  UPGRADE   DONE            02-15 10:00  6   bob
 * t6 PetClinic 1.0 Prod UNDEPLOY  DONE            03-01 10:00  1   bob
 * t7 PetClinic 2.0 Prod INITIAL   DONE, 2 failures 03-05 10:00 20  bob
 * t8 Shop 1.0      Prod INITIAL   DONE            03-31 23:50  20  alice
 * t9 Shop 2.0      Dev  UPGRADE   DONE            04-01 10:00  31 days
 * t10 Shop 2.0     Prod UPGRADE   DONE            05-02 10:00  1
 * </pre>
 */
public class ArchivedTasks {

    public static TaskArchive start(File dir) throws Exception {
        JcrTaskArchive archive = new JcrTaskArchive(new JcrTemplate(TestRepository.start(dir)));
        archive(archive, "t1", "PetClinic", "1.0", "Dev", "INITIAL", DONE, 0, at(1, 10, 10, 0), 2, "alice");
        archive(archive, "t2", "PetClinic", "1.0", "Prod", "INITIAL", DONE, 1, at(1, 20, 10, 0), 10, "bob");
        archive(archive, "t3", "Shop", "1.0", "Dev", "INITIAL", CANCELLED, 1, at(2, 5, 10, 0), 1, "alice");
        archive(archive, "t4", "Shop", "1.0", "Dev", "INITIAL", DONE, 0, at(2, 6, 10, 0), 4, "alice");
        archive(archive, "t5", "PetClinic", "2.0", "Dev", "UPGRADE", DONE, 0, at(2, 15, 10, 0), 6, "bob");
        archive(archive, "t6", "PetClinic", "1.0", "Prod", "UNDEPLOY", DONE, 0, at(3, 1, 10, 0), 1, "bob");
        archive(archive, "t7", "PetClinic", "2.0", "Prod", "INITIAL", DONE, 2, at(3, 5, 10, 0), 20, "bob");
        archive(archive, "t8", "Shop", "1.0", "Prod", "INITIAL", DONE, 0, at(3, 31, 23, 50), 20, "alice");
        archive(archive, "t9", "Shop", "2.0", "Dev", "UPGRADE", DONE, 0, at(4, 1, 10, 0), 31 * 24 * 60, "alice");
        archive(archive, "t10", "Shop", "2.0", "Prod", "UPGRADE", DONE, 0, at(5, 2, 10, 0), 1, "alice");
        // not a deployment: no report counts it
        archive(archive, "t11", "PetClinic", "1.0", "Dev", "CONTROL", DONE, 0, at(1, 10, 12, 0), 1, "alice");
        return new TaskArchive(archive);
    }

    public static void stop() {
        TestRepository.stop();
    }

    /** A moment of 2023 in this machine's zone. */
    public static DateTime at(int month, int day, int hour, int minute) {
        return new DateTime(2023, month, day, hour, minute, 0, 0);
    }

    public static Date date(int month, int day, int hour, int minute) {
        Calendar calendar = at(month, day, hour, minute).toGregorianCalendar();
        return new Date(calendar, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /** Each line as "key=value,key=value", in the order of the report. */
    public static List<String> ordered(Report report) {
        List<String> lines = Lists.newArrayList();
        for (Report.ReportLine line : report.getLines()) {
            lines.add(line.getValues().toString().replace(", ", ",").replaceAll("^\\{|\\}$", ""));
        }
        return lines;
    }

    /** The lines as a set, where their order is the archive's. */
    public static Set<String> lines(Report report) {
        return Sets.newHashSet(ordered(report));
    }

    private static void archive(JcrTaskArchive archive, String id, String application, String version, String environment,
            String type, TaskExecutionState state, int failureCount, DateTime start, int minutes, String owner) {
        ArchivedTask task = new ArchivedTask();
        task.setId(id);
        task.setDescription(type + " " + application);
        Map<String, String> metadata = task.getMetadata();
        metadata.put("taskType", type);
        metadata.put("application", application);
        metadata.put("version", version);
        metadata.put("environment", environment);
        metadata.put("environment_id", "Environments/" + environment);
        task.setState(state);
        task.setFailureCount(failureCount);
        task.setStartDate(start);
        task.setCompletionDate(start.plusMinutes(minutes));
        task.setOwner(owner);
        archive.archive(task);
    }
}
