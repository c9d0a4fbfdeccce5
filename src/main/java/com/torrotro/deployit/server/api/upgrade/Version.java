/*
 * Pairs a component name with a version string and orders versions by their numeric parts.
 * compareTo looks only at the version string. equals also requires the same component. hashCode
 * uses only the component, so versions that are equal always hash alike.
 */
package com.torrotro.deployit.server.api.upgrade;

/**
 * The version of a component (the server, "deployit", or a plug-in), ordered by its dot-separated
 * numbers.
 */
public class Version implements Comparable<Version> {

    private final String component;
    private final String version;

    private Version(String component, String version) {
        this.component = component;
        this.version = version;
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        // Splitting on both dots and dashes makes 1.2-3 compare like 1.2.3.
        String[] mine = version.split("[.-]");
        String[] theirs = other.version.split("[.-]");
        // Missing and non-numeric parts count as 0, so 1.2 equals 1.2.0 and 1.2-SNAPSHOT. 1.10
        // ranks above 1.9 because 10 minus 9 is positive.
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int difference = number(mine, i) - number(theirs, i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && component.equals(((Version) o).component) && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return component.hashCode();
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
