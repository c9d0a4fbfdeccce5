package com.torrotro.deployit.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The recursive delete that newer Guava versions no longer offer. Symbolic links are deleted, not
 * followed.
 */
public class GuavaFiles {

    public static void deleteRecursively(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null && !Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Failed to delete " + file);
        }
    }
}
