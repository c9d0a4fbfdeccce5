/*
 * Starts the command-line client: main parses options, opens a jline console, and builds a Cli,
 * whose constructor configures and boots the remote connection with credentials, then puts proxy
 * and CliObject instances into a shared ScriptEngineBuilder under script names. getNewInterpreter
 * then wraps that engine and the console in an Interpreter, evaluates extension scripts from the
 * ext directory, and main runs the interpreter loop. The static console reader must be set before
 * a Cli is constructed, because credential prompts read from it. Settings from the configuration
 * file are loaded once and cached in a static field.
 */
package com.torrotro.deployit.cli;

import com.google.common.io.Closeables;
import com.torrotro.deployit.booter.remote.BooterConfig;
import com.torrotro.deployit.booter.remote.RemoteBooter;
import com.torrotro.deployit.cli.api.ProxiesInstance;
import com.torrotro.deployit.cli.help.HelpScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.script.ScriptException;

import jline.Terminal;
import jline.TerminalFactory;
import jline.console.ConsoleReader;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

/**
 * Entry point for the Deployit CLI, implemented using Jython.
 * <p/>
 * Commands are read and run one after the other, without background processing.
 */
public class Cli {

	/**
	 * Configuration file contents, loaded on the first readFromProperties call and reused
	 * afterwards, so the username and password lookups share a single read.
	 */
	private static final AtomicReference<Properties> properties = new AtomicReference<Properties>();

    private ScriptEngineBuilder scriptEngine;
    private CliOptions options;

    /**
     * Assigned only in main, before any Cli is built; createCredentials prompts through it and
     * getNewInterpreter hands it to the Interpreter.
     */
    private static ConsoleReader consoleReader;

    /**
     * Matching is case-sensitive: "deploy.py" and "setup.cli" are accepted, "setup.PY" is not.
     */
    private static final FilenameFilter CLI_EXTENSION_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".py") || name.endsWith(".cli");
        }
    };

    public Cli(CliOptions options) throws Exception {
        this.options = options;
        scriptEngine = new ScriptEngineBuilder();
        initialize();
    }

    private void printBanner() {
        bannerPrint("Welcome to the Deployit Jython CLI!");
        bannerPrint("Type 'help' to learn about the objects you can use to interact with Deployit.");
        bannerPrint("");
    }

    /**
     * Credentials must be added to the builder before build(); the booted config is then reused to
     * create the proxies that every CliObject is built with.
     */
    private void initialize() throws Exception {
        BooterConfig.Builder builder = BooterConfig.builder()
                .withHost(options.getHost())
                .withContext(options.getContext())
                .withPort(options.getPort());

        if (options.isSecured()) {
            builder.withProtocol(BooterConfig.Protocol.HTTPS);
        }

        createCredentials(builder);

        BooterConfig config = builder.build();

        RemoteBooter.boot(config);

        printBanner();

        ProxiesInstance proxies = createAndRegisterProxies(config);

        registerCliObjects(proxies);
    }

    /**
     * The proxies are always returned for CliObject construction; they are bound as "proxies" in
     * the script engine only when the option asks for it.
     */
    private ProxiesInstance createAndRegisterProxies(BooterConfig config) {
        ProxiesInstance proxies = new ProxiesInstance(config);
        if (options.isExposeProxies()) {
            System.out.println("Exposing Proxies!");
            scriptEngine.put("proxies", proxies);
        }
        return proxies;
    }

    public static void main(String[] args) throws Exception {
        CliOptions options = CliOptions.parse(args);

        // A null result ends the program before any console is opened.
        if (options == null) {
            return;
        }

        consoleReader = setupConsole();

        try {
            // Only unchecked exceptions are caught here; checked exceptions from setup or
            // interpretation propagate out of main.
            new Cli(options).getNewInterpreter().interpret();
        } catch (RuntimeException e) {
            // a failed login or an unreachable server: its message, not a stack trace
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }


    private static ConsoleReader setupConsole() throws IOException {
        final Terminal terminal = TerminalFactory.create();

        // Make sure the terminal is restored in one way or another
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    terminal.restore();
                } catch (Exception ignored) {
                }
            }
        });

        ConsoleReader cr = new ConsoleReader();
        // Turns off jline's history event expansion, so a "!" typed in Python code such as "a !=
        // b" reaches the interpreter unchanged.
        cr.setExpandEvents(false);
        return cr;
    }


    /**
     * Each call builds a new Interpreter over the same script engine and evaluates every extension
     * file again.
     */
    public Interpreter getNewInterpreter() throws ScriptException, FileNotFoundException {
        Interpreter interpreter = new Interpreter(consoleReader, scriptEngine, options);
        readExtensions(interpreter);
        return interpreter;
    }

    private void registerCliObjects(ProxiesInstance proxies) throws Exception {
        // Scans the com.torrotro packages for CliObject types. Each one needs a public
        // constructor taking ProxiesInstance, or getConstructor throws and startup fails. If two
        // types share a name, the one registered later replaces the earlier one.
        Scannit scannit = new Scannit(Configuration.config().with(new TypeAnnotationScanner()).scan("com.torrotro"));

        Set<Class<?>> classes = scannit.getTypesAnnotatedWith(CliObject.class);

        for (Class<?> cliObject : classes) {
            Constructor<?> constructor = cliObject.getConstructor(ProxiesInstance.class);
            Object o = constructor.newInstance(proxies);

            String name = cliObject.getAnnotation(CliObject.class).name();
            scriptEngine.put(name, o);
        }

        if (!options.isQuiet()) {
            HelpScanner.printHelp(classes);
        }
    }

    /**
     * Each credential is resolved independently, in the order command line, then configuration
     * file, then prompt. With a username given on the command line and no password, an existing
     * configuration file supplies cli.password; if that key is absent, getProperty yields null and
     * null is passed as the password.
     */
    public void createCredentials(BooterConfig.Builder builder) throws IOException {
        String username;
        if (options.isUsernameOnCommandline()) {
            username = options.getUsername();
        } else if (deployitConfigurationFileExists()) {
            username = readFromProperties("cli.username");
        } else {
            username = consoleReader.readLine("username >");
        }

        String password;
        if (options.isPasswordOnCommandline()) {
            password = options.getPassword();
        } else if (deployitConfigurationFileExists()) {
            password = readFromProperties("cli.password");
        } else {
            // A mask character of 0 makes jline echo nothing while the password is typed.
            password = consoleReader.readLine("password >", (char) 0);
        }

        builder.withCredentials(username, password);
    }

    private boolean deployitConfigurationFileExists() {
        return options.getConfigurationFile().exists();
    }

    private String readFromProperties(String key) throws IOException {
        if (properties.get() == null) {
            Properties props = new Properties();
            FileInputStream inStream = new FileInputStream(options.getConfigurationFile());
            try {
                props.load(inStream);
            } finally {
                // Runs even when load throws, so the stream is closed on malformed files too.
                Closeables.closeQuietly(inStream);
            }
            properties.set(props);
        }

        return properties.get().getProperty(key);
    }

    private void readExtensions(Interpreter interpreter) throws ScriptException, FileNotFoundException {
        // Resolved against the process working directory, not the installation location.
        File extensionDir = new File("ext");
        if (!extensionDir.exists() || !extensionDir.isDirectory()) {
            System.out.println("No extension directory present.");
            return;
        }

        // File.listFiles gives no ordering guarantee, so extensions should not rely on being
        // evaluated in a particular order.
        File[] files = extensionDir.listFiles(CLI_EXTENSION_FILTER);
        for (File extension : files) {
            bannerPrint("Reading extension: " + extension);
            interpreter.evaluate(new FileReader(extension));
        }
    }

    /**
     * Used for the banner and extension messages, which are suppressed in quiet mode.
     */
    void bannerPrint(String line) {
        if (!options.isQuiet()) {
            System.out.println(line);
        }
    }
}
