/*
 * Reads the release's version and build date from a properties resource on the classpath into an
 * immutable value object; each getReleaseInfo call reads the resource again.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.google.common.io.Closeables;

/**
 * The version and build date of this release, from com/torrotro/deployit/release.properties.
 */
public class ReleaseInfo {

    private static final String RELEASE_PROPERTIES = "com/torrotro/deployit/release.properties";

    private final String version;
    private final String date;

    private ReleaseInfo(String version, String date) {
        this.version = version;
        this.date = date;
    }

    public static ReleaseInfo getReleaseInfo() {
        Properties properties = new Properties();
        // Resolved through the class loader, so the path is taken from the classpath root and has
        // no leading slash.
        InputStream in = ReleaseInfo.class.getClassLoader().getResourceAsStream(RELEASE_PROPERTIES);
        try {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RELEASE_PROPERTIES, e);
        } finally {
            Closeables.closeQuietly(in);
        }
        // getProperty yields null for a missing key, so an absent version or date comes back as
        // null rather than as an error.
        return new ReleaseInfo(properties.getProperty("version"), properties.getProperty("date"));
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }
}
