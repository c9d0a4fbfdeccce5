// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere;

import java.io.Closeable;

/**
 * A connection to a host. Closing it removes the temporary files it handed out.
 */
public interface OverthereConnection extends Closeable {

    OverthereFile getFile(String hostPath);

    /** A new, not yet existing, uniquely named file in this connection's temporary directory. */
    OverthereFile getTempFile(String prefix, String suffix);

    /** A new, not yet existing, file with this name in a fresh temporary directory of this connection. */
    OverthereFile getTempFile(String name);

    /** Runs the command in the working directory (null: the current one), feeding its output lines to the handler; returns the exit code. */
    int execute(ProcessOutputHandler handler, OverthereFile workingDirectory, String... command);

    void close();
}
