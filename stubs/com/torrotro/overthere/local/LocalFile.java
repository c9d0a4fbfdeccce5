// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

/**
 * A file on this machine.
 */
public class LocalFile implements OverthereFile {

    protected final LocalConnection connection;
    protected final File file;

    /** The file may be null for a subclass that forwards every call elsewhere. */
    public LocalFile(LocalConnection connection, File file) {
        this.connection = connection;
        this.file = file;
    }

    public static LocalFile valueOf(File file) {
        return new LocalFile(LocalConnection.getLocalConnection(), file);
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public OverthereFile getFile(String childName) {
        return new LocalFile(connection, new File(file, childName));
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public void mkdir() {
        if (!file.mkdir()) {
            throw new RuntimeIOException("Cannot create directory " + file);
        }
    }

    public void delete() {
        if (!file.delete()) {
            throw new RuntimeIOException("Cannot delete " + file);
        }
    }

    public void deleteRecursively() {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                new LocalFile(connection, child).deleteRecursively();
            }
        }
        delete();
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read " + file, e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + file, e);
        }
    }

    public void copyTo(OverthereFile destination) {
        if (isDirectory()) {
            if (!destination.exists()) {
                destination.mkdir();
            }
            for (String child : file.list()) {
                getFile(child).copyTo(destination.getFile(child));
            }
            return;
        }
        InputStream in = getInputStream();
        OutputStream out = destination.getOutputStream();
        try {
            ByteStreams.copy(in, out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot copy " + this + " to " + destination, e);
        } finally {
            Closeables.closeQuietly(in);
            Closeables.closeQuietly(out);
        }
    }

    @Override
    public String toString() {
        return getPath();
    }
}
