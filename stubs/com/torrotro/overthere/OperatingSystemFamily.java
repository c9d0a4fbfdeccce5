// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere;

public enum OperatingSystemFamily {
    UNIX("\n", "/", ".sh"), WINDOWS("\r\n", "\\", ".bat");

    private final String lineSeparator;
    private final String fileSeparator;
    private final String scriptExtension;

    OperatingSystemFamily(String lineSeparator, String fileSeparator, String scriptExtension) {
        this.lineSeparator = lineSeparator;
        this.fileSeparator = fileSeparator;
        this.scriptExtension = scriptExtension;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public String getFileSeparator() {
        return fileSeparator;
    }

    /** With the dot, e.g. ".sh". */
    public String getScriptExtension() {
        return scriptExtension;
    }
}
