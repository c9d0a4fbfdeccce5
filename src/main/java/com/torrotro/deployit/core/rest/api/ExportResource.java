/*
 * REST endpoints for exporting data: archived deployment tasks and a package export. The archived
 * tasks can be fetched in full or limited to a creation-date window, and are returned as full DTOs
 * with their steps. The package export is written into a fresh work directory and then handed to
 * the download service. Both archive queries go through getFullTaskInfos, which runs the search
 * against the task archive and converts each hit with DtoWriter.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.DownloadService;
import com.torrotro.deployit.core.api.ExportProxy;
import com.torrotro.deployit.core.api.dto.FullTaskInfos;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.service.version.exporter.ExporterService;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;

import java.io.File;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ExportResource implements ExportProxy {

    @Autowired
    private TaskArchive taskArchive;
    @Autowired
    private DtoWriter dtoConverter;
    @Autowired
    private ExporterService exporterService;
    @Autowired
    private WorkDirFactory workDirFactory;
    @Autowired
    private DownloadService downloadService;


    @Override
    public Response getFullArchivedTasks() {
        // Uses freshly constructed search parameters with no date window set.
        return ResponseFactory.ok(getFullTaskInfos(new ArchivedTaskSearchParameters())).build();
    }

    @Override
    public Response getFullArchivedTasksInDateRange(Date beginDate, Date endDate) {
        // Both bounds are required. Their calendars go to createdBetween, so the search parameters
        // decide whether the ends of the window are inclusive.
        Checks.checkNotNull(beginDate, "beginDate");
        Checks.checkNotNull(endDate, "endDate");

        final ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
        searchParameters.createdBetween(beginDate.getCalendar(), endDate.getCalendar());

        return ResponseFactory.ok(getFullTaskInfos(searchParameters)).build();
    }

    @Override
    public Response exportDar(String versionId) {
        // Each export gets a new work directory. The directory is registered with the download
        // service along with the exported file, and the response body is whatever register
        // returns.
        WorkDir workDir = workDirFactory.newWorkDir();
        File dar = new File(exporterService.exportDar(versionId, workDir).getPath());
        return ResponseFactory.ok(downloadService.register(dar, workDir, "application/octet-stream")).build();
    }

    private final FullTaskInfos getFullTaskInfos(ArchivedTaskSearchParameters searchParameters) {
        FullTaskInfos result = new FullTaskInfos();
        // Each archived record becomes a FullTaskInfo with steps numbered from 1; an empty search
        // yields an empty FullTaskInfos.
        for (DeploymentTaskInfo task : taskArchive.searchTasks(searchParameters)) {
            result.addTask(dtoConverter.fullArchivedTaskToDto(task));
        }
        return result;
    }
}
