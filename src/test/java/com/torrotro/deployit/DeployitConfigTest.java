/*
 * Tests how DeployitConfig round-trips through Properties, loads partial or plaintext settings,
 * and validates. The valid() helper builds a baseline that passes isValid. Each validation case
 * starts from a fresh copy and breaks one setting, so a failure points at that setting.
 */
package com.torrotro.deployit;

import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class DeployitConfigTest {

    @Test
    public void saveThenLoadKeepsTheSettingsAndStoresPasswordsEncoded() {
        DeployitConfig config = valid();
        config.setSsl(true);
        config.setKeyStorePath("conf/keystore.jks");
        config.setKeyStorePassword("storesecret");
        config.setKeyStoreKeyPassword("keysecret");
        config.setAdminPassword("secret");
        Properties properties = new Properties();
        config.save(properties);
        // The saved passwords only have to differ from the plain values, so the test does not
        // depend on the encoding used.
        assertThat(properties.getProperty("admin.password"), not("secret"));
        assertThat(properties.getProperty("keystore.password"), not("storesecret"));

        DeployitConfig loaded = new DeployitConfig();
        loaded.load(properties);
        assertEquals("secret", loaded.getAdminPassword());
        assertEquals("storesecret", loaded.getKeyStorePassword());
        assertEquals("keysecret", loaded.getKeyStoreKeyPassword());
        assertEquals(4516, loaded.getHttpPort());
        assertTrue(loaded.isSsl());
        // A config loaded from what save wrote has nothing left to rewrite, so it is neither dirty
        // nor new.
        assertFalse(loaded.isDirty());
        assertFalse(loaded.isNewConfiguration());
    }

    @Test
    public void loadMarksAPlaintextPasswordDirtyAndKeepsDefaultsForMissingKeys() {
        Properties properties = new Properties();
        properties.setProperty("admin.password", "plain");
        // A plaintext password marks the loaded config dirty. An unparsable port becomes 0 instead
        // of failing the load, and missing keys keep their defaults, such as the "/" context root
        // and a null keystore password.
        properties.setProperty("http.port", "not a number");
        DeployitConfig config = new DeployitConfig();
        config.load(properties);
        assertEquals("plain", config.getAdminPassword());
        assertTrue(config.isDirty());
        assertEquals(0, config.getHttpPort());
        assertEquals("/", config.getWebContextRoot());
        assertNull(config.getKeyStorePassword());
    }

    @Test
    public void isValidChecksEverySetting() {
        assertTrue(valid().isValid());
        DeployitConfig config = valid();
        // Equal minimum and maximum threads are rejected, so the maximum must be strictly greater,
        // as 24 is over 3.
        config.setMaxThreads(config.getMinThreads());
        assertFalse(config.isValid());
        config = valid();
        // A context root without a leading slash is invalid.
        config.setWebContextRoot("deployit");
        assertFalse(config.isValid());
        config = valid();
        config.setHttpPort(0);
        assertFalse(config.isValid());
        config = valid();
        config.setSsl(true);
        // With SSL on, the keystore path must name an existing file.
        config.setKeyStorePath("no/such/keystore.jks");
        assertFalse(config.isValid());
    }

    private static DeployitConfig valid() {
        // SSL stays off in this baseline, so it passes isValid without any keystore.
        DeployitConfig config = new DeployitConfig();
        config.setHttpBindAddress("localhost");
        config.setHttpPort(4516);
        config.setJcrRepositoryPath("repository");
        config.setImportablePackagesPath("importablePackages");
        config.setMinThreads(3);
        config.setMaxThreads(24);
        return config;
    }
}
