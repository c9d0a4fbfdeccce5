/*
 * Turns an uploaded stream into a file: the first getFile copies the stream into a new temp
 * directory, later calls return that same file, and cleanUp deletes the whole directory through
 * FileSource. Both methods are synchronized, so concurrent callers copy only once and clean-up
 * cannot overlap the copy.
 */
package com.torrotro.deployit.service.importer.source;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.server.api.importer.ImportSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A package read from a stream (an upload) into a temp dir under its file name on first use; the
 * stream is closed then and the copy deleted at clean-up.
 */
public class InputStreamSource implements ImportSource {

    private final String filename;
    private final InputStream in;
    private File file;

    public InputStreamSource(String filename, InputStream in) {
        this.filename = filename;
        this.in = in;
    }

    @Override
    public synchronized File getFile() {
        if (file == null) {
            // Only the last segment of the given name is kept, so "uploads/app.dar" is stored as
            // "app.dar" directly in the new temp directory.
            file = new File(Files.createTempDir(), new File(filename).getName());
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                ByteStreams.copy(in, out);
            } catch (IOException e) {
                throw new RuntimeIOException("Cannot store " + filename + " as " + file, e);
            } finally {
                // The input is closed whatever the outcome, so the stream can be read only once.
                Closeables.closeQuietly(in);
                Closeables.closeQuietly(out);
            }
        }
        return file;
    }

    @Override
    public synchronized void cleanUp() {
        if (file != null) {
            // Deleting the parent removes the temp directory made in getFile along with the copy.
            new FileSource(file.getParentFile(), true).cleanUp();
        }
    }

    @Override
    public String toString() {
        return filename;
    }
}
