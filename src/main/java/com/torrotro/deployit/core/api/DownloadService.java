package com.torrotro.deployit.core.api;

import com.torrotro.deployit.repository.WorkDir;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Files made on the server for a client, each downloadable once by the key its registration answers.
 */
@Path("/download")
public interface DownloadService {

    @GET
    @Path("{downloadkey}")
    Response download(@PathParam("downloadkey") String downloadKey);

    /** Registers the file (deleted with its work dir once downloaded) and answers its key; in-process only, no route. */
    String register(File file, WorkDir workDir, String contentType);
}
