// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere.util;

import java.io.IOException;
import java.io.OutputStream;

import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;

public class OverthereUtils {

    public static void write(byte[] bytes, OverthereFile file) {
        OutputStream out = file.getOutputStream();
        try {
            out.write(bytes);
            out.close();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + file, e);
        }
    }
}
