/*
 * Runs the console setup for the server. It first loads the repository keystore, or creates it, so
 * the password encrypter is ready. It then either resets the configuration to defaults
 * (reinitialize) or asks a series of prompts that fill a SetupContext. After the user confirms,
 * the context is written to the configuration file and reloaded, and it may then drive keytool to
 * make an SSL keystore and wipe and recreate the JCR repository directory. All console input goes
 * through read(), and the get*Response helpers loop until the answer is valid, using the default
 * on empty input.
 */
package com.torrotro.deployit.setup;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.DeployitConfiguration;
import com.torrotro.deployit.DeployitOptions;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.GuavaFiles;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class Setup {

    /**
     * Sets up the initial repository.
     *
     * @param options the Deployit options, including some options that the Setup cares about.
     */
    public static void setup(DeployitOptions options) {
        // A null keystore password becomes the empty string, so toCharArray below always has a
        // value to work on.
        initPasswordEncrypter(Strings.nullToEmpty(options.getRepositoryKeystorePassword()));
        Setup setup = new Setup();
        // Reinitialize asks no configuration questions at most one confirmation, and never reads
        // an existing configuration.
        if (options.isReinitialize()) {
            setup.reinitialize(options);
        } else {
            setup.run();
        }
    }

    /**
     * The configuration holds the admin password encrypted with the key of the repository
     * keystore, so that keystore is loaded, or created on a first setup, before it is read or
     * written.
     */
    private static void initPasswordEncrypter(String keyStorePassword) {
        try {
            // If the store cannot be loaded the process ends here, before any configuration is
            // read or written.
            DeployitKeyStore.load(keyStorePassword.toCharArray());
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. The server will not start.");
            System.exit(1);
        }
        try {
            // A failure to get the key is taken to mean there is no keystore yet: a random one is
            // generated under conf and the key is fetched again.
            PasswordEncrypter.init(DeployitKeyStore.getPasswordEncryptionKey());
        } catch (DeployitKeyStoreException noKeyStoreYet) {
            // conf is relative to the working directory; the result of mkdirs is ignored, so an
            // existing directory is fine.
            File confDir = new File("conf");
            confDir.mkdirs();
            DeployitKeyStore.generateRandomKeyStore(confDir, keyStorePassword);
            PasswordEncrypter.init(DeployitKeyStore.getPasswordEncryptionKey());
        }
    }

    private void reinitialize(DeployitOptions options) {
        // The force option skips the question; otherwise the default answer is no, so pressing
        // Enter returns without changing anything.
        if (!options.isForce()) {
            System.out.println("The -reinitialize will only work with a default repository setup; Not when you've configured Deployit to integrate with a database.");
            System.out.println("Are you sure you want to continue (yes or no)?");
            if (!getBooleanResponse(false)) {
                return;
            }
        }

        // A fresh context filled with defaults replaces the whole configuration file, then the
        // repository at the default path is deleted and recreated.
        SetupContext ctx = new SetupContext();
        useDefaultValues(ctx);
        DeployitConfiguration.writeConfiguration(ctx);
        // Reload after writing so the in-memory configuration matches the file before the
        // repository is rebuilt.
        DeployitConfiguration.load();
        initializeJcrRepository(ctx);
        deleteTaskRecoveryFile();
    }

    private void run() {
        System.out.println("\nWelcome to the Deployit setup.");
        System.out.println("You can always exit by typing '" + EXITSETUP_KEYWORD + "'.");
        System.out.println("To re-run this setup and make changes to the Deployit server configuration you can run server.cmd -setup on Windows or server.sh -setup on Unix.");
        SetupContext ctx = new SetupContext();
        // Decides below whether the simple setup overwrites every value or only fills in values
        // that are missing.
        boolean editingExistingConf = false;
        if (DeployitConfiguration.exists()) {
            // Answering no leaves ctx empty, so the configuration is rebuilt from scratch.
            if (askDoYouWantToEditTheExistingConfiguration(ctx)) {
                DeployitConfiguration.readIntoConfiguration(ctx);
                editingExistingConf = true;
            }
        }
        if (askDoYouWantToUseTheSimpleSetup()) {
            // A new context gets every default; an edited one keeps its values and only gets
            // thread counts and import path filled when they are zero or null.
            if (!editingExistingConf) {
                useDefaultValues(ctx);
            } else {
                upgradeConfigurationWithDefaultValues(ctx);
            }
            askToInitializeJcr(ctx);
        } else {
            // SSL is asked before the port because the port default depends on ctx.isSsl(): 4517
            // with SSL, 4516 without.
            if (askToEnableSsl(ctx)) {
                if (askToGenerateKeys(ctx)) {
                    // A generated keystore uses a fixed path and fixed passwords; keytool only
                    // runs after the settings are confirmed and saved.
                    setDefaultKeyStoreSettings(ctx);
                } else {
                    askKeyStoreSettings(ctx);
                }
            }
            askHttpBindAddressForJetty(ctx);
            askHttpPortForJetty(ctx);
            askWebContextRoot(ctx);
            askMinimumAmountOfThreads(ctx);
            askMaximumAmountOfThreads(ctx);
            askJcrRepositoryPath(ctx);
            askToInitializeJcr(ctx);
            askImportablePackagesPath(ctx);
        }

        // Declining here writes nothing; typing the exit keyword at any earlier prompt also ends
        // the process before anything is saved.
        if (reviewAndConfirm(ctx)) {
            System.out.println("Saving to " + DeployitConfiguration.DEFAULT_CONFIGURATION_FILE);
            DeployitConfiguration.writeConfiguration(ctx);

            System.out.println("Configuration saved.");

            // The keystore is made after the configuration is saved; if keytool fails only a
            // warning is printed and setup carries on.
            if (ctx.isGenerateKeyStore()) {
                generateKeyStore(ctx);
            }
            DeployitConfiguration.load();
            // Initializing deletes any existing repository directory before creating a new one.
            if (ctx.isInitializeJcrRepository()) {
                initializeJcrRepository(ctx);
            }
            System.out.println("You can now start your Deployit server by executing the command server.cmd on Windows or server.sh on Unix.");
            System.out.println("Note: If your Deployit server is running please restart it.");
            System.out.println("Finished setup.");
        } else {
            System.out.println("Aborting setup.");
        }
    }

    private void askWebContextRoot(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Enter the web context root where Deployit will run");
        String defaultRoot = "/";
        String webContextRoot = getStringResponse(defaultRoot);
        // Example: input deployit becomes /deployit, and empty input gives the default /. The
        // default is always /, even when editing.
        if (!webContextRoot.startsWith("/")) {
            webContextRoot = "/" + webContextRoot;
        }

        ctx.setWebContextRoot(webContextRoot);
    }

    private void upgradeConfigurationWithDefaultValues(SetupContext ctx) {
        // Zero or null means the loaded configuration never set the value; set values are kept.
        if (ctx.getMinThreads() == 0) {
            ctx.setMinThreads(DEFAULT_MIN_THREADS);
        }

        if (ctx.getMaxThreads() == 0) {
            ctx.setMaxThreads(DEFAULT_MAX_THREADS);
        }

        if (ctx.getImportablePackagesPath() == null) {
            ctx.setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        }
    }

    private void askMinimumAmountOfThreads(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Enter the minimum number of threads the HTTP server should use (recommended: 3 per client, so 3 for single user usage)");
        // A stored value of 0 counts as unset, so the built-in default of 3 is offered instead.
        int defaultMinThreads = (ctx.getMinThreads() == 0) ? DEFAULT_MIN_THREADS : ctx.getMinThreads();
        ctx.setMinThreads(getValidIntegerResponse(defaultMinThreads));
    }

    private void askMaximumAmountOfThreads(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Enter the maximum number of threads the HTTP server should use (recommended :3 per client, so 24 for 8 concurrent users)");
        int defaultMaxThreads = (ctx.getMaxThreads() == 0) ? DEFAULT_MAX_THREADS : ctx.getMaxThreads();
        ctx.setMaxThreads(getValidIntegerResponse(defaultMaxThreads));
    }

    /**
     * Fills in the fields the simple setup needs; SSL, keystore and web context root stay as the
     * fresh context has them.
     */
    private void useDefaultValues(SetupContext ctx) {
        ctx.setJcrRepositoryPath(DEFAULT_JCR_REPOSITORY_PATH);
        ctx.setHttpBindAddress(DEFAULT_HTTP_BIND_ADDRESS);
        ctx.setHttpPort(DEFAULT_HTTP_PORT);
        ctx.setImportablePackagesPath(DEFAULT_IMPORTABLE_PACKAGES_PATH);
        ctx.setMinThreads(DEFAULT_MIN_THREADS);
        ctx.setMaxThreads(DEFAULT_MAX_THREADS);
        ctx.setAdminPassword(DEFAULT_ADMIN_PASSWORD);
    }

    private boolean askDoYouWantToUseTheSimpleSetup() {
        printEmptyLine();
        System.out.println("Do you want to use the simple setup?");
        System.out.println("Default values are used for all properties. To make changes to the default properties, please answer no.");
        System.out.println("Options are yes or no.");
        return getBooleanResponse(true);
    }

    private boolean askToEnableSsl(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Would you like to enable SSL?");
        System.out.println("Options are yes or no.");
        // The default answer is yes for a new configuration, otherwise the SSL choice already
        // stored in ctx.
        ctx.setSsl(getBooleanResponse(ctx.isNewConfiguration() || ctx.isSsl()));
        return ctx.isSsl();
    }

    private boolean askToGenerateKeys(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Would you like Deployit to generate a keystore with a self-signed certificate for you?");
        System.out.println("N.B.: Self-signed certificates do not work correctly with some versions of the Flash Player and some browsers!");
        System.out.println("Options are yes or no.");
        // Same default rule as the SSL question: yes for a new configuration, else the stored
        // choice.
        ctx.setGenerateKeyStore(getBooleanResponse(ctx.isNewConfiguration() || ctx.isGenerateKeyStore()));
        return ctx.isGenerateKeyStore();
    }

    private void setDefaultKeyStoreSettings(SetupContext ctx) {
        ctx.setKeyStorePath("conf/keystore.jks");
        ctx.setKeyStorePassword("storesecret");
        ctx.setKeyStoreKeyPassword("keysecret");
    }

    private void askKeyStoreSettings(SetupContext ctx) {
        printEmptyLine();
        System.out.println("What is the path to the keystore?");
        // For a new configuration the default is the empty string, which getStringResponse
        // accepts, so pressing Enter stores an empty path or password.
        ctx.setKeyStorePath(getStringResponse(ctx.isNewConfiguration() ? "" : ctx.getKeyStorePath()));
        printEmptyLine();
        System.out.println("What is the password to the keystore?");
        ctx.setKeyStorePassword(getStringResponse(ctx.isNewConfiguration() ? "" : ctx.getKeyStorePassword()));
        printEmptyLine();
        System.out.println("What is the password to the key in the keystore?");
        ctx.setKeyStoreKeyPassword(getStringResponse(ctx.isNewConfiguration() ? "" : ctx.getKeyStoreKeyPassword()));
    }

    private void askHttpBindAddressForJetty(SetupContext ctx) {
        printEmptyLine();
        System.out.println("What http bind address would you like the server to listen on?");
        // A null or empty stored address falls back to localhost as the default offered.
        ctx.setHttpBindAddress(getStringResponse(Strings.nullToEmpty(ctx.getHttpBindAddress()).isEmpty() ? DEFAULT_HTTP_BIND_ADDRESS : ctx.getHttpBindAddress()));
    }

    private void askHttpPortForJetty(SetupContext ctx) {
        printEmptyLine();
        System.out.println("What http port number would you like the server to listen on?");
        // The SSL default is used only when no port is stored (0); a stored port is offered as is,
        // even if SSL was just switched.
        int defaultPortNumber = ctx.isSsl() ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
        ctx.setHttpPort(getValidIntegerResponse(ctx.getHttpPort() == 0 ? defaultPortNumber : ctx.getHttpPort()));
    }

    private void askImportablePackagesPath(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to import packages from?");
        // The import path may not be empty; a null stored path offers importablePackages.
        ctx.setImportablePackagesPath(getValidNotEmptyStringResponse(ctx.getImportablePackagesPath() == null ? DEFAULT_IMPORTABLE_PACKAGES_PATH : ctx.getImportablePackagesPath()));
    }

    private boolean askDoYouWantToEditTheExistingConfiguration(SetupContext ctx) {
        printEmptyLine();
        System.out.println("An existing configuration was found. Do you want to edit it?");
        System.out.println("Options are yes or no. (selecting no will create an empty configuration)");
        boolean editConfiguration = getBooleanResponse(true);
        if (editConfiguration) {
            System.out.println("Editing the exisiting configuration.");
        } else {
            System.out.println("Starting configuration from scratch.");
        }
        return editConfiguration;
    }

    private void askJcrRepositoryPath(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Where would you like Deployit to store the JCR repository?");
        // A stored path is offered as the default; with none, the relative path repository is
        // offered.
        String jcrRepoLoc = getValidNotEmptyStringResponse(ctx.getJcrRepositoryPath() == null ? DEFAULT_JCR_REPOSITORY_PATH : ctx.getJcrRepositoryPath());
        // An absolute path is stored as a file URL so resolveRepositoryHome can tell it apart from
        // a relative one.
        ctx.setJcrRepositoryPath(convertAbsolutePathToFileUrlIfNeeded(jcrRepoLoc));
    }

    private String convertAbsolutePathToFileUrlIfNeeded(String jcrRepoLoc) {
        if ((jcrRepoLoc.startsWith("/")) || (jcrRepoLoc.length() >= 3 && jcrRepoLoc.charAt(1) == ':' && jcrRepoLoc.charAt(2) == '\\')) {
            return FILE_URL_PREFIX + (jcrRepoLoc.startsWith("/") ? "" : "/") + jcrRepoLoc;
        } else {
            return jcrRepoLoc;
        }
    }

    private boolean askToInitializeJcr(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Do you want Deployit to initialize the JCR repository?");
        System.out.println("Options are yes or no.");
        // For an edited configuration the default is no, so pressing Enter keeps the existing
        // repository instead of wiping it.
        if (ctx.isNewConfiguration()) {
            ctx.setInitializeJcrRepository(getBooleanResponse(true));
        } else {
            ctx.setInitializeJcrRepository(getBooleanResponse(false));
        }

        if (ctx.isInitializeJcrRepository()) {
            System.out.println("Deployit will initialize the JCR repository.");
        } else {
            System.out.println("Deployit will NOT initialize the JCR repository.");
        }
        return ctx.isInitializeJcrRepository();
    }

    private boolean reviewAndConfirm(SetupContext ctx) {
        printEmptyLine();
        System.out.println("Do you agree with the following settings for Deployit and would you like to save them?");
        System.out.println("Changes will be saved in deployit.conf");

        System.out.println("\tSSL will be " + (ctx.isSsl() ? "enabled" : "disabled"));
        if (ctx.isSsl()) {
            if (ctx.isGenerateKeyStore()) {
                System.out.println("\tKeystore will be generated");
            } else {
                System.out.println("\tKeystore path is " + ctx.getKeyStorePath());
                System.out.println("\tKeystore password is " + ctx.getKeyStorePassword());
                System.out.println("\tKeystore key password is " + ctx.getKeyStoreKeyPassword());
            }
        }

        System.out.println("\tHTTP bind address is " + ctx.getHttpBindAddress());
        System.out.println("\tHTTP port is " + ctx.getHttpPort());
        System.out.println("\tContext root is " + ctx.getWebContextRoot());
        System.out.println("\tHTTP server will use a minimum of " + ctx.getMinThreads() + " and a maximum of " + ctx.getMaxThreads() + " threads");

        final Resource repositoryHome;
        try {
            // Resolving the home here also checks the path early: if it cannot be turned into a
            // file, setup stops with an unchecked exception before anything is saved.
            repositoryHome = resolveRepositoryHome(ctx);
            System.out.println("\tJCR repository home is at " + repositoryHome.getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (ctx.isInitializeJcrRepository()) {
            System.out.println("\tJCR repository will be initialized.");
            System.out.println("\tTask recovery file will be deleted");
        }
        System.out.println("\tApplication import location is " + ctx.getImportablePackagesPath());

        // The default answer is yes, so pressing Enter saves the settings.
        return getBooleanResponse(true);
    }

    private void generateKeyStore(SetupContext ctx) {
        String keyAlgorithm = "RSA";
        String alias = "jetty";
        String dname = "CN=localhost,O=Deployit,C=NL";
        try {
            File file = new File(ctx.getKeyStorePath());
            // Any existing store at the path is removed first so keytool writes a new store that
            // holds only the jetty key; the result of delete is not checked.
            if (file.exists()) {
                System.out.println("Existing keystore " + ctx.getKeyStorePath() + " deleted.");
                file.delete();
            }

            System.out.println("Generating keystore...");
            // keytool is run from the PATH and makes a self-signed RSA key in a JKS store, valid
            // for 366 days, under the alias jetty.
            String[] command = new String[]{
                    "keytool", "-genkey", "-keyalg", keyAlgorithm,
                    "-keystore", ctx.getKeyStorePath(), "-storetype", "JKS",
                    "-storepass", ctx.getKeyStorePassword(),
                    "-alias", alias, "-keypass", ctx.getKeyStoreKeyPassword(),
                    "-validity", "366", "-dname", dname};
            Process process = Runtime.getRuntime().exec(command);
            // Both output streams are drained on their own threads so keytool cannot block on a
            // full pipe, which would make waitFor hang.
            new Thread(new InputStreamToOutputStream(process.getInputStream(), System.out)).start();
            new Thread(new InputStreamToOutputStream(process.getErrorStream(), System.err)).start();
            int ret;
            try {
                ret = process.waitFor();
            } catch (InterruptedException e) {
                // An interrupt is turned into an IOException so it ends in the same warning as a
                // failed keytool run.
                throw new IOException(e.toString());
            }
            if (ret != 0) {
                throw new IOException("keytool exited with status code " + ret);
            } else {
                System.out.println("Keystore generated.");
            }
        } catch (IOException e) {
            // Every failure ends here as a warning; the saved configuration still points at this
            // keystore path.
            System.err.println("WARNING: Could not generate keystore " + ctx.getKeyStorePath() + ": " + e.toString());
        }
    }

    /**
     * Copies everything from a child process stream to a console stream until the end of the
     * stream; copy errors are dropped, and the streams are not closed here.
     */
    private static class InputStreamToOutputStream implements Runnable {
        private InputStream in;
        private OutputStream out;

        public InputStreamToOutputStream(final InputStream in, final OutputStream out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            try {
                ByteStreams.copy(in, out);
            } catch (IOException ignore) {
            }
        }
    }

    private void initializeJcrRepository(SetupContext ctx) {
        // Deletes the whole home directory and recreates it empty, then lets Jackrabbit build a
        // new repository in it from the classpath configuration.
        Resource repositoryHome = resolveRepositoryHome(ctx);
        cleanUpAndReinitializeRepositoryHome(repositoryHome);

        JackrabbitRepositoryFactoryBean jackrabbitRepositoryFactoryBean = new JackrabbitRepositoryFactoryBean();
        jackrabbitRepositoryFactoryBean.setConfiguration(new ClassPathResource("jackrabbit-repository.xml"));
        jackrabbitRepositoryFactoryBean.setHomeDir(repositoryHome);
        jackrabbitRepositoryFactoryBean.setAutoInitialize(true);
        try {
            // With autoInitialize set, afterPropertiesSet starts the repository and creates its
            // content; a failure aborts setup before the recovery file is touched.
            jackrabbitRepositoryFactoryBean.afterPropertiesSet();
        } catch (Exception e) {
            throw new RuntimeException("Cannot initialize JCR repository", e);
        }
        // The repository is shut down straight away, because setup only needs its files created on
        // disk.
        jackrabbitRepositoryFactoryBean.destroy();
        System.out.println("JCR repository initialized.");

        // recovery.dat in the working directory is removed whenever the repository is initialized,
        // as the review step announces.
        deleteTaskRecoveryFile();
    }

    private Resource resolveRepositoryHome(SetupContext ctx) {
        final Resource repositoryHome;
        // Paths made by convertAbsolutePathToFileUrlIfNeeded become URL resources; any other path
        // is a filesystem resource relative to the working directory.
        if (ctx.getJcrRepositoryPath().startsWith(FILE_URL_PREFIX)) {
            try {
                repositoryHome = new UrlResource(ctx.getJcrRepositoryPath());
            } catch (MalformedURLException e) {
                throw new RuntimeException("JCR Repository path is a malformed url. " +
                        ctx.getJcrRepositoryPath());
            }
        } else {
            repositoryHome = new FileSystemResource(ctx.getJcrRepositoryPath());
        }
        return repositoryHome;
    }

    private void cleanUpAndReinitializeRepositoryHome(final Resource repositoryHome) {
        File repositoryHomeDir = null;
        try {
            // getFile fails for a resource that does not map to a local file, which stops setup
            // with an unchecked exception.
            repositoryHomeDir = repositoryHome.getFile();
        } catch (IOException e) {
            throw new RuntimeIOException("Problem resolving absolute path to JCR repository at " + repositoryHome.getFilename(),
                    e);
        }

        if (repositoryHomeDir.exists()) {
            System.out.println("Deleting JCR repository at " + repositoryHomeDir);
            try {
                GuavaFiles.deleteRecursively(repositoryHomeDir);
            } catch (IOException e) {
                throw new RuntimeIOException("Cannot delete JCR repository at " + repositoryHomeDir, e);
            }
        }
        System.out.println("Creating JCR repository at " + repositoryHomeDir);
        // The directory was just deleted if it existed, so mkdirs returning false means it could
        // not be created.
        if (!repositoryHomeDir.mkdirs()) {
            throw new RuntimeIOException("Unknown error occured while creating JCR repository at " + repositoryHome);
        }
    }

    private void deleteTaskRecoveryFile() {
        File recoveryDatFile = new File("recovery.dat");
        if (recoveryDatFile.exists()) {
            if (recoveryDatFile.delete()) {
                System.out.println("Task recovery file deleted");
            } else {
                System.err.println("Couldn't delete the task recovery file");
            }
        }
    }

    /**
     * A single buffered reader on System.in is shared by every prompt, so read() must be the only
     * code that reads the console.
     */
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    private void printEmptyLine() {
        System.out.println("");
    }

    /**
     * Returns the trimmed line. Typing exitsetup at any prompt, or the end of input, ends the
     * process with status 1, and nothing further is written.
     */
    private String read() {
        try {
            String response = in.readLine();
            // End of input counts as the exit keyword, so piped input that runs out stops setup
            // instead of looping on null.
            if (response == null) {
                response = EXITSETUP_KEYWORD;
            }
            // Trimming before the comparison means surrounding spaces still match the exit keyword
            // and count as empty input.
            response = response.trim();
            if (EXITSETUP_KEYWORD.equals(response)) {
                System.out.println("Exiting setup.");
                System.exit(1); // termination setup without making any changes
            }
            return response;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean getBooleanResponse(boolean defaultResponse) {
        // Example: a default of true shows [yes]: ; Enter returns true, YES returns true, and
        // maybe prints an error and asks again.
        String prompt = determinePrompt(defaultResponse ? "yes" : "no");
        while (true) {
            System.out.print(prompt);
            String answer = read();
            if ("".equals(answer)) {
                return defaultResponse;
            }
            if ("yes".equalsIgnoreCase(answer)) {
                return true;
            } else if ("no".equalsIgnoreCase(answer)) {
                return false;
            }

            System.out.println("Illegal value specified, type yes or no.");
        }
    }

    /**
     * Empty input takes the default; if the default is null or empty the loop repeats until
     * non-empty text is typed.
     */
    private String getValidNotEmptyStringResponse(String defaultResponse) {
        String prompt = determinePrompt(defaultResponse);

        while (true) {
            System.out.print(prompt);
            String answer = read();
            if ("".equals(answer) && defaultResponse != null) {
                answer = defaultResponse;
            }
            if (!"".equals(answer) && answer != null) {
                return answer;
            }

            System.out.println("Value cannot be empty.");
        }
    }

    /**
     * An empty-string default is returned as is; with a null default, empty input asks again until
     * some text is typed.
     */
    private String getStringResponse(String defaultResponse) {
        String prompt = determinePrompt(defaultResponse);

        while (true) {
            System.out.print(prompt);
            String answer = read();
            if ("".equals(answer)) {
                answer = defaultResponse;
            }
            if (answer != null) {
                return answer;
            }
        }
    }

    private int getValidIntegerResponse(int defaultResponse) {
        // Example with default 24: Enter gives 24, 0 or -5 are refused as not positive, and abc or
        // a value too large for an int are refused as not a number.
        String defaultResponseString = Integer.toString(defaultResponse);
        String prompt = determinePrompt(defaultResponseString);

        while (true) {
            System.out.print(prompt);
            String answer = read();
            if ("".equals(answer)) {
                answer = defaultResponseString;
            }
            try {
                int number = Integer.parseInt(answer);
                if (number <= 0) {
                    System.out.println("Illegal value specified. Number must be larger then 0.");
                } else {
                    return number;
                }
            } catch (NumberFormatException e) {
                System.out.println("Illegal value specified. Must be a number.");
            }
        }
    }

    private String determinePrompt(String defaultResponse) {
        String prompt;
        // A null default gives the bare prompt : with nothing in brackets.
        if (defaultResponse != null) {
            prompt = "[" + defaultResponse + "]: ";
        } else {
            prompt = ": ";
        }
        return prompt;
    }

    /**
     * The HTTPS default is used only when SSL is on and no port is stored yet.
     */
    private static final int DEFAULT_HTTP_PORT = 4516;
    private static final int DEFAULT_HTTPS_PORT = 4517;
    private static final int DEFAULT_MAX_THREADS = 24;
    private static final int DEFAULT_MIN_THREADS = 3;
    /**
     * Used both to build repository URLs and to recognise them again in resolveRepositoryHome.
     */
    private static final String FILE_URL_PREFIX = "file://";
    private static final String DEFAULT_JCR_REPOSITORY_PATH = "repository";
    private static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    /**
     * Matched against the trimmed input in read(), so it works at every prompt.
     */
    private static final String EXITSETUP_KEYWORD = "exitsetup";
    private static final String DEFAULT_HTTP_BIND_ADDRESS = "localhost";
    private static final String DEFAULT_ADMIN_PASSWORD = "admin";
}
