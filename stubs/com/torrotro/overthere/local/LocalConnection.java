// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere.local;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.google.common.io.Files;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.ProcessOutputHandler;
import com.torrotro.overthere.RuntimeIOException;

/**
 * A connection to this machine. Each one has its own temporary directory, removed on close.
 */
public class LocalConnection implements OverthereConnection {

    private File tempDirectory;
    private int tempCount;

    public static LocalConnection getLocalConnection() {
        return new LocalConnection();
    }

    public OverthereFile getFile(String hostPath) {
        return new LocalFile(this, new File(hostPath));
    }

    public synchronized OverthereFile getTempFile(String prefix, String suffix) {
        return new LocalFile(this, new File(tempDirectory(), prefix + (++tempCount) + suffix));
    }

    public synchronized OverthereFile getTempFile(String name) {
        File directory = new File(tempDirectory(), String.valueOf(++tempCount));
        if (!directory.mkdir()) {
            throw new RuntimeIOException("Cannot create temporary directory " + directory);
        }
        return new LocalFile(this, new File(directory, name));
    }

    private File tempDirectory() {
        if (tempDirectory == null) {
            tempDirectory = Files.createTempDir();
        }
        return tempDirectory;
    }

    public int execute(final ProcessOutputHandler handler, OverthereFile workingDirectory, String... command) {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDirectory != null) {
            builder.directory(new File(workingDirectory.getPath()));
        }
        try {
            final Process process = builder.start();
            process.getOutputStream().close();
            Thread errors = new Thread(new Runnable() {
                public void run() {
                    readLines(process.getErrorStream(), handler, true);
                }
            });
            errors.start();
            readLines(process.getInputStream(), handler, false);
            errors.join();
            return process.waitFor();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot run " + Arrays.asList(command), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeIOException("Interrupted while running " + Arrays.asList(command), e);
        }
    }

    private static void readLines(InputStream stream, ProcessOutputHandler handler, boolean error) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (error) {
                    handler.handleErrorLine(line);
                } else {
                    handler.handleOutputLine(line);
                }
            }
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized void close() {
        if (tempDirectory != null && tempDirectory.exists()) {
            new LocalFile(this, tempDirectory).deleteRecursively();
        }
        tempDirectory = null;
    }
}
