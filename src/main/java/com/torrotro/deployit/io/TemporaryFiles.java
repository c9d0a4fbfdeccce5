package com.torrotro.deployit.io;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the temporary files that are still in use, so that those left when the server stops are
 * deleted then.
 */
public class TemporaryFiles {

    public interface TemporaryFile {
        void delete();

        boolean deleteWithResponse();
    }

    private static final Set<TemporaryFile> files = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<TemporaryFile, Boolean>()));

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (files) {
                    for (TemporaryFile file : files) {
                        file.delete();
                    }
                }
            }
        }));
    }

    public static void register(TemporaryFile file) {
        files.add(file);
    }
}
