/*
 * Builds, on first use, a map from component name to version: "deployit" from ReleaseInfo, then
 * one entry per plugin-version.properties resource the class loader finds. The map is cached in a
 * static field and shared by both public lookups, which reach it through the synchronized versions
 * method.
 */
package com.torrotro.deployit.booter.local;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.torrotro.deployit.ReleaseInfo;

/**
 * Versions of the core ("deployit", from the release properties) and of each plug-in, read from every
 * plugin-version.properties on the classpath (keys "plugin" and "version").
 */
public class PluginVersions {

    /**
     * Null until the first successful build; an IOException leaves it null, so the next call
     * builds it again.
     */
    private static Map<String, String> versions;

    public static Set<String> getRegisteredPlugins() {
        // An immutable copy, so callers cannot change the cached map.
        return ImmutableSet.copyOf(versions().keySet());
    }

    /** Null for an unknown component. */
    public static String getVersionFor(String component) {
        return versions().get(component);
    }

    private static synchronized Map<String, String> versions() {
        if (versions == null) {
            // A linked map keeps "deployit" first and the plug-ins in classpath order; when two
            // files name the same plug-in, the later file's version is kept.
            Map<String, String> found = Maps.newLinkedHashMap();
            found.put("deployit", ReleaseInfo.getReleaseInfo().getVersion());
            try {
                Enumeration<URL> resources = PluginVersions.class.getClassLoader().getResources("plugin-version.properties");
                while (resources.hasMoreElements()) {
                    Properties properties = new Properties();
                    InputStream in = resources.nextElement().openStream();
                    try {
                        properties.load(in);
                    } finally {
                        Closeables.closeQuietly(in);
                    }
                    found.put(properties.getProperty("plugin"), properties.getProperty("version"));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read plugin-version.properties", e);
            }
            versions = found;
        }
        return versions;
    }
}
