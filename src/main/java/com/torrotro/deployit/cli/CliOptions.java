/*
 * Turns the command-line arguments into the CLI's settings. parse walks them once, left to right:
 * it sets a flag, or takes the next argument as that option's value. It returns a filled
 * CliOptions, or null after printing the usage. The getters then only read the fields.
 */
package com.torrotro.deployit.cli;

import com.torrotro.deployit.DeployitConfig;

import java.io.File;

/**
 * The command line of the CLI: one plain option per setting.
 */
public class CliOptions {

    private static final String USAGE = "Usage: cli.sh [options]\n"
            + "  -host <host>           the server's host (default localhost)\n"
            + "  -port <port>           the server's HTTP(S) port (default 4516)\n"
            + "  -context <path>        the server's web context root (default /)\n"
            + "  -secure                connect over HTTPS\n"
            + "  -username <name>       the login name (else cli.username from the configuration file, else asked)\n"
            + "  -password <password>   the password (else cli.password from the configuration file, else asked)\n"
            + "  -configuration <file>  the properties file with cli.username and cli.password (default conf/cli.conf)\n"
            + "  -q, -quiet             print no banner and no object list\n"
            + "  -expose-proxies        also give scripts the server's service proxies as \"proxies\"";

    /**
     * These defaults stay when an option is absent. The configuration file path is relative, so it
     * resolves against the working directory.
     */
    private String host = "localhost";
    private int port = DeployitConfig.DEFAULT_HTTP_PORT;
    private String context = "";
    /**
     * Both stay null until -username or -password is given, and the is...OnCommandline methods
     * test exactly that null.
     */
    private String username;
    private String password;
    private boolean secured;
    private boolean quiet;
    private boolean exposeProxies;
    private File configurationFile = new File("conf", "cli.conf");

    /** The options; null, after printing the usage, for -help or a bad command line. */
    public static CliOptions parse(String... args) {
        CliOptions options = new CliOptions();
        try {
            // A repeated option overwrites the earlier value, so "-host a -host b" ends with host
            // b.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-secure")) {
                    options.secured = true;
                } else if (arg.equals("-q") || arg.equals("-quiet")) {
                    options.quiet = true;
                } else if (arg.equals("-expose-proxies")) {
                    options.exposeProxies = true;
                } else if (arg.equals("-host")) {
                    // ++i consumes the value. When this option is the last argument, the index
                    // runs past the end and the ArrayIndexOutOfBoundsException handler below
                    // reports it.
                    options.host = args[++i];
                } else if (arg.equals("-port")) {
                    options.port = Integer.parseInt(args[++i]);
                } else if (arg.equals("-context")) {
                    options.context = args[++i];
                } else if (arg.equals("-username")) {
                    options.username = args[++i];
                } else if (arg.equals("-password")) {
                    options.password = args[++i];
                } else if (arg.equals("-configuration")) {
                    options.configurationFile = new File(args[++i]);
                } else {
                    // The first unknown argument stops parsing. -help also lands here, but it
                    // prints only the usage, with no error line.
                    return usage(arg.equals("-help") ? null : "Unknown option: " + arg);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Only a value option at the very end can overrun the array, so the last argument is
            // the one missing its value: {"-port"} gives "Option -port needs a value".
            return usage("Option " + args[args.length - 1] + " needs a value");
        } catch (NumberFormatException e) {
            // Integer.parseInt rejects text that is not a number, e.g. "-port abc", and its
            // exception message names the bad text.
            return usage("The port must be a number: " + e.getMessage());
        }
        return options;
    }

    /**
     * Always returns null, so parse can return its result directly.
     */
    private static CliOptions usage(String error) {
        if (error != null) {
            System.out.println(error);
        }
        System.out.println(USAGE);
        return null;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getContext() {
        return context;
    }

    public boolean isUsernameOnCommandline() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPasswordOnCommandline() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSecured() {
        return secured;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public boolean isExposeProxies() {
        return exposeProxies;
    }

    public File getConfigurationFile() {
        return configurationFile;
    }
}
