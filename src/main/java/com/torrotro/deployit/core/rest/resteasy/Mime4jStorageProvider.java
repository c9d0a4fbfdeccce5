/*
 * Supplies mime4j with storage backed by temporary files: each body part is streamed to a new temp
 * file, and once written it becomes a Mime4jTempFile registered with TemporaryFiles. That
 * registration lets the file be deleted later, and deleting it first closes every input stream
 * handed out for it. The files are also marked for deletion when the JVM exits.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.torrotro.deployit.io.TemporaryFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.apache.james.mime4j.storage.AbstractStorageProvider;
import org.apache.james.mime4j.storage.Storage;
import org.apache.james.mime4j.storage.StorageOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mime4jStorageProvider extends AbstractStorageProvider {

    private static final String DEFAULT_PREFIX = "m4j";

    private final String prefix;

    private final String suffix;

    private final File directory;

    public Mime4jStorageProvider() {
        this(DEFAULT_PREFIX, null, null);
    }

    public Mime4jStorageProvider(File file) {
        this(DEFAULT_PREFIX, null, file);
    }

    public Mime4jStorageProvider(String prefix, String suffix, File dir) {
        // File.createTempFile rejects prefixes shorter than three characters, so the check fails
        // early in the constructor instead of at each write.
        if (prefix == null || prefix.length() < 3) {
            throw new IllegalArgumentException("invalid prefix");
        }
        // A missing directory is created here. A null directory or suffix is passed through to
        // File.createTempFile, which then uses the system temporary directory and the .tmp suffix.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalArgumentException("invalid directory");
        }
        this.prefix = prefix;
        this.suffix = suffix;
        this.directory = dir;
    }

    @Override
    public StorageOutputStream createStorageOutputStream() throws IOException {
        File file = File.createTempFile(prefix, suffix, directory);
        // Fallback so that a file never deleted explicitly is still removed when the JVM exits
        // normally.
        file.deleteOnExit();
        return new TempFileStorageOutputStream(file);
    }

    /*
     * Writes to a temporary file and turns it into a Mime4jTempFile, which is registered with TemporaryFiles.
     */
    private static final class TempFileStorageOutputStream extends StorageOutputStream {

        private File file;
        private OutputStream out;

        public TempFileStorageOutputStream(final File file) throws IOException {
            this.file = file;
            this.out = new FileOutputStream(file);
        }

        @Override
        public void close() throws IOException {
            super.close();
            out.close();
        }

        @Override
        protected void write0(final byte[] buffer, final int offset, final int length) throws IOException {
            out.write(buffer, offset, length);
        }

        @Override
        protected Storage toStorage0() throws IOException {
            // The temp file is only wrapped here; the content written through write0 stays in it
            // and is read back via getInputStream.
            return new Mime4jTempFile(file);
        }

    }

    public static final class Mime4jTempFile implements Storage, TemporaryFiles.TemporaryFile {
        private File file;
        /**
         * Holds every stream returned by getInputStream, so that delete can close them before
         * removing the file.
         */
        private Set<InputStream> streamsOpened = Sets.newHashSet();

        public Mime4jTempFile(File file) {
            this.file = file;
            TemporaryFiles.register(this);
            logger.debug("Registered temporary file: {}", this);
        }

        public void delete() {
            if (file == null) {
                return;
            }

            logger.debug("Deleting temporary file: {}", this);

            for (InputStream in : streamsOpened) {
                Closeables.closeQuietly(in);
            }
            streamsOpened.clear();

            // file is cleared only when the deletion succeeded, so after a failed attempt
            // getInputStream still works and delete can be called again.
            if (file != null && file.delete()) {
                file = null;
            }
        }

        public boolean deleteWithResponse() {
            delete();
            // Reports false when the file could not be deleted and is still held.
            return file == null;
        }

        public InputStream getInputStream() throws IOException {
            if (file == null) {
                throw new IllegalStateException("temporary file has been deleted.");
            }
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            streamsOpened.add(in);
            return in;
        }

        @Override
        public String toString() {
            return "Mime4jTempFile[" + (file == null ? null : file.toString()) + "]";
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Mime4jStorageProvider.class);
}
