/*
 * Loads the server configuration from conf/deployit.conf, relative to the working directory, into
 * a DeployitConfig and keeps it in a shared static field. load reads the properties file through
 * readIntoConfiguration and rejects an invalid result. It writes the file back through
 * writeConfiguration when the loaded config reports itself dirty, and only then publishes it, so
 * getInstance returns null until a load has succeeded.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.google.common.io.Closeables;
import com.torrotro.deployit.exception.RuntimeIOException;

/**
 * Holds the server's configuration, read from and written to conf/deployit.conf in the working
 * directory.
 */
public class DeployitConfiguration {

    public static final File DEFAULT_CONFIGURATION_FILE = new File("conf", "deployit.conf");

    /**
     * Volatile so that a config published by load on one thread is seen whole by getInstance on
     * other threads.
     */
    private static volatile DeployitConfig instance;

    public static boolean exists() {
        return DEFAULT_CONFIGURATION_FILE.exists();
    }

    /**
     * Reads and checks the file. A plaintext admin password is written back encrypted.
     */
    public static void load() {
        DeployitConfig config = new DeployitConfig();
        readIntoConfiguration(config);
        if (!config.isValid()) {
            throw new IllegalStateException("The configuration in " + DEFAULT_CONFIGURATION_FILE + " is not valid.");
        }
        if (config.isDirty()) {
            writeConfiguration(config);
        }
        // Set last: an invalid or unwritable configuration throws first and leaves any earlier
        // instance in place.
        instance = config;
    }

    public static DeployitConfig getInstance() {
        return instance;
    }

    public static void readIntoConfiguration(DeployitConfig config) {
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(DEFAULT_CONFIGURATION_FILE);
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read " + DEFAULT_CONFIGURATION_FILE, e);
        } finally {
            Closeables.closeQuietly(in);
        }
        config.load(properties);
    }

    public static void writeConfiguration(DeployitConfig config) {
        Properties properties = new Properties();
        config.save(properties);
        // Creates the conf directory if it is missing, since FileOutputStream does not create
        // parent directories.
        DEFAULT_CONFIGURATION_FILE.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(DEFAULT_CONFIGURATION_FILE);
            // Properties.store also writes a timestamp comment line below the given header.
            properties.store(out, "Deployit configuration");
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot write " + DEFAULT_CONFIGURATION_FILE, e);
        } finally {
            Closeables.closeQuietly(out);
        }
    }
}
