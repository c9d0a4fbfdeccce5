/*
 * Walks an artifact's file, or every file under its folder, in two ways: collecting placeholder
 * names into an ordered set, or copying the tree into a new temp dir with the replacer applied to
 * each text file. Both walks use isBinary, which looks for a zero byte in the first chunk read.
 * Binary files are left out of the scan and copied byte for byte when replacing. IO failures are
 * rethrown as RuntimeIOException naming the paths involved.
 */
package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

/**
 * Placeholders in an artifact's file, or in every file of its folder, read as UTF-8 text. A file
 * holding a zero byte counts as binary: it is neither scanned nor changed.
 */
public class Placeholders {

    public static void scanPlaceholders(SourceArtifact artifact, MustachePlaceholderScanner scanner) {
        // A linked set keeps names in the order they are first found and drops names that recur
        // across files.
        Set<String> placeholders = Sets.newLinkedHashSet();
        try {
            scan(new File(artifact.getFile().getPath()), scanner, placeholders);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot scan " + artifact.getFile() + " for placeholders", e);
        }
        // Set only after the whole tree was scanned, so a failed read leaves the artifact's
        // placeholders as they were.
        artifact.setPlaceholders(placeholders);
    }

    /** Writes the source artifact's file with the derived artifact's values to a new temp dir and sets it as its file. */
    public static void replacePlaceholders(DerivedArtifact<?> artifact, PlaceholderReplacer replacer) {
        File source = new File(artifact.getSourceArtifact().getFile().getPath());
        // The copy keeps the source's name inside the fresh temp dir, so a folder artifact becomes
        // a folder of the same name there.
        File target = new File(Files.createTempDir(), source.getName());
        try {
            // The derived artifact's placeholder map is the resolution, placeholder name to value.
            replace(source, target, artifact.getPlaceholders(), replacer);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot replace the placeholders of " + source + " in " + target, e);
        }
        // Reached only when the whole copy finished; on failure the artifact keeps its previous
        // file.
        artifact.setFile(LocalFile.valueOf(target));
    }

    private static void scan(File file, MustachePlaceholderScanner scanner, Set<String> placeholders) throws IOException {
        if (file.isDirectory()) {
            // Each child is scanned in the order listFiles returns, and that order decides which
            // file a name is first recorded from.
            for (File child : file.listFiles()) {
                scan(child, scanner, placeholders);
            }
        } else if (!isBinary(file)) {
            Reader in = Files.newReader(file, Charsets.UTF_8);
            try {
                placeholders.addAll(scanner.scan(in));
            } finally {
                Closeables.closeQuietly(in);
            }
        }
    }

    private static void replace(File source, File target, Map<String, String> resolution, PlaceholderReplacer replacer) throws IOException {
        if (source.isDirectory()) {
            // The target folder must exist before its children are written into it.
            target.mkdirs();
            for (File child : source.listFiles()) {
                replace(child, new File(target, child.getName()), resolution, replacer);
            }
        } else if (isBinary(source)) {
            Files.copy(source, target);
        } else {
            Reader in = Files.newReader(source, Charsets.UTF_8);
            Writer out = Files.newWriter(target, Charsets.UTF_8);
            try {
                replacer.replace(in, out, resolution);
            } finally {
                Closeables.closeQuietly(in);
                // With false, an IOException from closing the writer, which flushes buffered
                // output, is thrown rather than swallowed, so a write that failed late still fails
                // the replacement.
                Closeables.close(out, false);
            }
        }
    }

    /**
     * Looks only at the bytes one read call returns, at most 8192. An empty file gives -1, so the
     * loop does not run and it counts as text; a file whose first zero byte lies at offset 10000
     * also counts as text.
     */
    private static boolean isBinary(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read = in.read(buffer);
            for (int i = 0; i < read; i++) {
                if (buffer[i] == 0) {
                    return true;
                }
            }
            return false;
        } finally {
            Closeables.closeQuietly(in);
        }
    }
}
