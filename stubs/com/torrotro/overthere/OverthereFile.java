// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or directory on a host. Stream and copy failures are thrown as RuntimeIOException.
 */
public interface OverthereFile {

    String getName();

    String getPath();

    OverthereFile getFile(String childName);

    boolean exists();

    boolean isDirectory();

    void mkdir();

    void delete();

    void deleteRecursively();

    InputStream getInputStream();

    OutputStream getOutputStream();

    /** Copies this file, or this directory with its contents, to the destination path. */
    void copyTo(OverthereFile destination);
}
