/*
 * Parses the server's command line flags into a DeployitOptions in one pass over the arguments.
 * Any argument it does not understand ends the parse with the usage printed and a null result, so
 * callers must check for null before reading the getters.
 */
package com.torrotro.deployit;

/**
 * The server's command line options.
 */
public class DeployitOptions {

    private boolean doSetup;
    private boolean reinitialize;
    private boolean force;
    private boolean testModeEnabled;
    /**
     * Null unless the password option is given with a value after it.
     */
    private String repositoryKeystorePassword;

    /**
     * Returns null, after printing the usage, when the options are not understood or help is asked.
     */
    public static DeployitOptions parseCommandLine(String[] args) {
        DeployitOptions options = new DeployitOptions();
        // An index loop rather than for-each, because the password option consumes the argument
        // that follows it.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("-setup".equals(arg)) {
                options.doSetup = true;
            } else if ("-reinitialize".equals(arg)) {
                options.reinitialize = true;
            } else if ("-force".equals(arg)) {
                options.force = true;
            } else if ("-test".equals(arg)) {
                options.testModeEnabled = true;
            } else if ("-repository-keystore-password".equals(arg) && i + 1 < args.length) {
                options.repositoryKeystorePassword = args[++i];
            } else {
                printUsage();
                return null;
            }
        }
        return options;
    }

    private static void printUsage() {
        System.out.println("Usage: server.sh [options]");
        System.out.println("  -setup                               run the setup, then stop");
        System.out.println("  -reinitialize                        with -setup: reset the configuration and the repository");
        System.out.println("  -force                               with -reinitialize: do not ask for confirmation");
        System.out.println("  -repository-keystore-password <pw>   password of conf/repository-keystore.jceks");
        System.out.println("  -test                                also serve the JCR repository at /repository-test and /repository");
        System.out.println("  -h                                   show this help");
    }

    public boolean isDoSetup() {
        return doSetup;
    }

    public boolean isReinitialize() {
        return reinitialize;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public String getRepositoryKeystorePassword() {
        return repositoryKeystorePassword;
    }
}
