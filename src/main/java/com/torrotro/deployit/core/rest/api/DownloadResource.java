/*
 * Serves files as one-time downloads: register stores a file, its WorkDir and content type under a
 * random UUID key and returns that key, and download later looks the key up and streams the file
 * to the client. Entries sit in an in-memory Guava cache shared by both methods, so download
 * succeeds only after register and within the expiry window. Each key works once, and after the
 * file is written out, delete is called on the entry's WorkDir.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.deployit.core.api.DownloadService;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.WorkDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Controller
public class DownloadResource implements DownloadService {

    private static final Logger logger = LoggerFactory.getLogger(DownloadResource.class);

    /**
     * Entries expire five minutes after being put, so a key not fetched within that window gives
     * the same NotFoundException as a key that was never registered.
     */
    private final Cache<String, Download> downloadCache = CacheBuilder.newBuilder().expireAfterWrite(5L, TimeUnit.MINUTES).build();

    @Override
    public Response download(@PathParam("downloadkey") String downloadKey) {

        final Download download = downloadCache.getIfPresent(downloadKey);
        if (download == null) {
            throw new NotFoundException("The download with key [%s] was not found.", downloadKey);
        }
        // Removing the key before streaming makes each download single-use: a second request with
        // the same key finds nothing and fails.
        downloadCache.invalidate(downloadKey);

        logger.info("Going to stream download of [{}]", download.file.getPath());
        StreamingOutput output = new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                InputStream is = null;
                try {
                    is = new FileInputStream(download.file);
                    ByteStreams.copy(is, output);
                } finally {
                    // The finally block closes the stream and calls delete on the WorkDir even
                    // when the copy throws.
                    Closeables.closeQuietly(is);
                    download.workDir.delete();
                }
            }
        };
        // Content-Length is read from the file size when the response is built, before the body is
        // written by the StreamingOutput above.
        return Response.ok(output, download.contentType)
                       .header("Content-Disposition", String.format("attachment; filename=\"%s\"", download.file.getName()))
                       .header("Content-Length", String.valueOf(download.file.length())).build();
    }

    @Override
    public String register(File file, WorkDir workDir, String contentType) {
        Download download = new Download(file, workDir, contentType);
        logger.info("Registering download [{}] with key [{}]", download.file.getPath(), download.key);
        downloadCache.put(download.key, download);
        return download.key;
    }

    private static class Download {
        /**
         * A fresh random UUID per Download gives the cache key that register returns to the
         * caller.
         */
        private final String key = UUID.randomUUID().toString();
        private final File file;
        private final WorkDir workDir;
        private final String contentType;

        Download(File file, WorkDir workDir, String contentType) {
            this.file = file;
            this.workDir = workDir;
            this.contentType = contentType;
        }
    }
}
