/*
 * Packs a folder's tree into an in-memory zip, recursing depth-first through java.io.File
 * listings.
 */
package com.torrotro.deployit.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.io.Files;
import com.torrotro.overthere.OverthereFile;

/**
 * Zips the contents of a folder into bytes; entry names are relative to the folder.
 */
public class Imploder {

    /**
     * The folder is opened as a java.io.File at its path, so its contents are read from the local
     * file system.
     */
    public static byte[] implode(OverthereFile folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        try {
            addChildren(zip, new File(folder.getPath()), "");
        } finally {
            // Closing writes the zip's central directory, so the bytes are taken only after this.
            zip.close();
        }
        return bytes.toByteArray();
    }

    private static void addChildren(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (children == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                // Directories get their own entry ending in "/", so empty ones survive. For a
                // folder holding a/b.txt, the entries are "a/" and then "a/b.txt".
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addChildren(zip, child, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(child, zip);
                zip.closeEntry();
            }
        }
    }
}
