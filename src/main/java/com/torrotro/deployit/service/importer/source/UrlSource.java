/*
 * Downloads a package from a URL on the first getFile by handing the opened stream to an
 * InputStreamSource, which stores the copy and later deletes it; cleanUp does nothing before a
 * download.
 */
package com.torrotro.deployit.service.importer.source;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.server.api.importer.ImportSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A package downloaded from a URL on first use, under the last segment of the URL's path.
 */
public class UrlSource implements ImportSource {

    private final URL url;
    private InputStreamSource download;

    public UrlSource(URL url) {
        this.url = url;
    }

    @Override
    public synchronized File getFile() {
        if (download == null) {
            try {
                // The file name is the text after the last '/' of the URL path, so the path
                // "/repo/app-1.0.dar" gives "app-1.0.dar".
                download = new InputStreamSource(url.getPath().substring(url.getPath().lastIndexOf('/') + 1), url.openStream());
            } catch (IOException e) {
                throw new RuntimeIOException("Cannot download " + url, e);
            }
        }
        // Later calls come straight here and reuse the same download.
        return download.getFile();
    }

    @Override
    public synchronized void cleanUp() {
        if (download != null) {
            download.cleanUp();
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
