/*
 * Holds the server's settings (SSL and keystore, HTTP bind address, port and context root,
 * repository and import paths, thread pool bounds, admin password) and moves them between fields
 * and a Properties object. load fills the fields, falling back to the current field value for most
 * keys, and clears newConfiguration; save writes the fields back; isValid prints each problem to
 * standard error and returns false if any check fails. Keystore passwords sit in their fields in
 * StringCoder form and are only decoded by the getters.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitConfig {
    public static final String SPRING_CTX_CFG_LOCATION_KEY = "contextConfigLocation";
    public static final String SPRING_CONFIG = "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml";
    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";
    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
    public static final String DEFAULT_DEPLOYIT_KEYS_KEYSTORE_PASSWORD = "deployit";
    public static final int DEFAULT_HTTP_PORT = 4516;
    public static final int DEFAULT_HTTPS_PORT = 4517;
    public static final int DEFAULT_MAX_THREADS = 24;
    public static final int DEFAULT_MIN_THREADS = 3;
    public static final String FILE_URL_PREFIX = "file://";
    public static final String DEFAULT_JCR_REPOSITORY_PATH = "repository";
    public static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    public static final String DEFAULT_HTTP_BIND_ADDRESS = "0.0.0.0";

    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_KEYSTORE_PASSWORD = "keystore.password";
    public static final String KEY_KEYSTORE_KEYPASSWORD = "keystore.keypassword";
    public static final String KEY_DEPLOYIT_KEYS_KEYSTORE_PASSWORD = "deployit-keys.keystore.password";
    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String KEY_JCR_REPOSITORY_PATH = "jcr.repository.path";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_DEFAULT_PREFIX = "default.";
    public static final String KEY_ADMIN_PASSWORD = "admin.password";
    public static final String KEY_CUSTOM_PREFIX = "custom.";
    private static final Logger logger = LoggerFactory.getLogger(DeployitConfig.class);

    protected String keyStorePath;
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    private String httpBindAddress;
    protected int httpPort;
    /**
     * Starts as "/" so that a load without http.context.root still passes the leading-slash check
     * in isValid.
     */
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;
    protected String jcrRepositoryPath;
    protected String importablePackagesPath;
    protected boolean ssl;
    protected String sslProtocol;
    protected int minThreads;
    protected String adminPassword;
    /**
     * Set by load when the admin password was read unencrypted; no method of this class resets it.
     */
    private boolean dirty;
    protected int maxThreads;
    /**
     * True until load has run once.
     */
    private boolean newConfiguration = true;

    /**
     * The ssl.protocol and keystore entries are read without a fallback and become null when
     * absent, while bind address, port, context root, threads and paths keep their current value;
     * ssl is true only for a case-insensitive "true", so "yes" gives false.
     */
    public void load(final Properties properties) {
        ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL, "false"));
        sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        // The keystore passwords are stored exactly as found, without StringCoder.encode, so the
        // file must already hold the coded form that the getters decode.
        keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        keyStorePassword = properties.getProperty(KEY_KEYSTORE_PASSWORD);
        keyStoreKeyPassword = properties.getProperty(KEY_KEYSTORE_KEYPASSWORD);
        httpBindAddress = properties.getProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        // Example: with http.port absent or set to "45x16", parseIntSilent returns the existing
        // httpPort, so a value set before load survives.
        httpPort = parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
        webContextRoot = properties.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        minThreads = parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
        maxThreads = parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);
        jcrRepositoryPath = properties.getProperty(KEY_JCR_REPOSITORY_PATH, jcrRepositoryPath);
        importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
        // A missing key yields DEFAULT_ADMIN_PASSWORD, which then goes through the same encrypted
        // check as a value from the file.
        adminPassword = properties.getProperty(KEY_ADMIN_PASSWORD, DEFAULT_ADMIN_PASSWORD);
        // Only values PasswordEncrypter recognises as encrypted are decrypted; anything else stays
        // as plaintext and marks the configuration dirty so a later save can write it encrypted.
        if (PasswordEncrypter.getInstance().isEncrypted(adminPassword)) {
            adminPassword = PasswordEncrypter.getInstance().decrypt(adminPassword);
        } else {
            logger.info("Read plaintext password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        newConfiguration = false;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so a
     * missing key and a bad value both return defaultValue; a value with spaces, such as " 4516",
     * also counts as bad.
     */
    private static int parseIntSilent(final Properties properties, final String key, final int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key));
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Writes the fields raw, so keystore passwords keep their coded form; Properties.setProperty
     * throws NullPointerException on a null value, so bind address, context root, both paths and,
     * under SSL, keystore path and both keystore passwords must be non-null here.
     */
    public void save(final Properties properties) {
        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        // Keystore entries are written only under SSL; with ssl false, keystore keys already
        // present in properties are left untouched.
        if (isSsl()) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
            properties.setProperty(KEY_KEYSTORE_PASSWORD, keyStorePassword);
            properties.setProperty(KEY_KEYSTORE_KEYPASSWORD, keyStoreKeyPassword);
            // ssl.protocol is optional, so a null value is skipped instead of being written.
            if (getSslProtocol() != null) {
                properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
            }
        }
        properties.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        properties.setProperty(KEY_JCR_REPOSITORY_PATH, getJcrRepositoryPath());
        properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        // A null admin password falls back to the default, and the value passes through
        // ensureEncrypted before being stored.
        properties.setProperty(KEY_ADMIN_PASSWORD, PasswordEncrypter.getInstance().ensureEncrypted(adminPassword != null ? adminPassword : DEFAULT_ADMIN_PASSWORD));
    }

    /**
     * Runs every check even after one fails, combining results with &=, so all problems are
     * printed in one pass rather than only the first.
     */
    public boolean isValid() {
        boolean valid = true;
        if (isSsl()) {
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println("keystore.path must be set.");
                valid = false;
            } else if (!new File(getKeyStorePath()).exists()) {
                System.err.println("keystore.path must point to an existing keystore.");
                valid = false;
            }
        }
        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        valid &= validateThatIntIsBiggerThan(KEY_HTTP_PORT, getHttpPort(), 0);
        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        // Example: "deployit" fails and "/deployit" passes; the initial "/" passes.
        if (!getWebContextRoot().startsWith("/")) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }
        valid &= checkSet(getJcrRepositoryPath(), KEY_JCR_REPOSITORY_PATH);
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);
        valid &= validateThatIntIsBiggerThan(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // The maximum must be strictly greater than the minimum, which itself must exceed 0: min 3
        // with max 3 fails, min 3 with max 24 passes.
        valid &= validateThatIntIsBiggerThan(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        return valid;
    }

    private static boolean checkSet(String value, String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;
        }
        return true;
    }

    /**
     * Strict comparison, so a value equal to the bound fails: port 0 is rejected and port 1
     * accepted, and no upper bound is checked.
     */
    private static boolean validateThatIntIsBiggerThan(String key, int intToValidate, int shouldBeBiggerThan) {
        if (!(intToValidate > shouldBeBiggerThan)) {
            System.err.println(key + " is not valid, must be a number larger then " + shouldBeBiggerThan);
            return false;
        }
        return true;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * The field holds the StringCoder form whether it came from the setter or from load, and is
     * decoded on every call.
     */
    public String getKeyStorePassword() {
        return StringCoder.decode(keyStorePassword);
    }

    /**
     * Encodes before storing, so save writes the coded form to the file.
     */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = StringCoder.encode(keyStorePassword);
    }

    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(keyStoreKeyPassword);
    }

    /**
     * Same coding as the keystore password: the field keeps the encoded form and
     * getKeyStoreKeyPassword decodes it.
     */
    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = StringCoder.encode(keyStoreKeyPassword);
    }

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getJcrRepositoryPath() {
        return jcrRepositoryPath;
    }

    public void setJcrRepositoryPath(String jcrRepositoryPath) {
        this.jcrRepositoryPath = jcrRepositoryPath;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * True once load has read a plaintext admin password.
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Holds the decrypted or plaintext value, since load decrypts and save re-encrypts.
     */
    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getWebContextRoot() {
        return webContextRoot;
    }

    public void setWebContextRoot(String webContextRoot) {
        this.webContextRoot = webContextRoot;
    }
}
