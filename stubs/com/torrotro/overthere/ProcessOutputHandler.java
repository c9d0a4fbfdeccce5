// Stand-in for the maker's remote-execution library (not obtainable): only the members the program calls, working on this machine.
package com.torrotro.overthere;

public interface ProcessOutputHandler {

    void handleOutputLine(String line);

    void handleErrorLine(String line);
}
