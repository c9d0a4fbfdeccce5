package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.help.HelpScanner;

/**
 * A CLI object that prints its own help: {@code <object>.help()} and {@code <object>.help("<method>")}.
 */
public class DocumentedObject {

    public void help() {
        HelpScanner.printHelp(getClass());
    }

    public void help(String methodName) {
        HelpScanner.printHelp(getClass(), methodName);
    }
}
