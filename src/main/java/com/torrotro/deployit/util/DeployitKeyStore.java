package com.torrotro.deployit.util;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one process-wide JCEKS keystore with the password encryption key.
 */
public class DeployitKeyStore {

    /**
     * load uses compareAndSet, so a keystore already present is never replaced by a load;
     * createKeyStoreFile does replace it.
     */
    private static final AtomicReference<KeyStore> KEYSTORE = new AtomicReference<KeyStore>();

    private static final String DEPLOYIT_PASSWORD_KEY = "deployit-passsword-key";

    private static final String KEYSTORE_TYPE = "JCEKS";

    private static final String KEYSTORE_FILE = "repository-keystore";

    // Keystores written before the key entry took the store password hold the key under this one.
    private static final String passwordKeyEntryPassword = "deployit";

    private static final AtomicReference<char[]> STORE_PASSWORD = new AtomicReference<char[]>();

    private File parentDir;

    private DeployitKeyStore() {
    }

    /**
     * 16 random bytes give a 128-bit AES key, written to parentDir/repository-keystore.jceks and
     * made the current keystore.
     */
    public static void generateRandomKeyStore(File parentDir, String password) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16]; // 128 bit
        random.nextBytes(bytes);
        SecretKey aesKey = new SecretKeySpec(bytes, "AES");
        createKeyStoreFile(aesKey, password, parentDir);
    }

    /**
     * Generate a keystore containing an AES key in the given directory.
     *
     * @param key       the key to put in the key store.
     * @param password  the keystore password.
     * @param parentDir the directory to create the keystore in.
     */
    static void createKeyStoreFile(SecretKey key, String password, File parentDir) {
        FileOutputStream out = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // Loading with null sets up an empty keystore; a KeyStore must be loaded before
            // entries can be set.
            keyStore.load(null);
            // The store password only checks the store's integrity; the entry takes it too, so the
            // key cannot be read without it.
            keyStore.setKeyEntry(DEPLOYIT_PASSWORD_KEY, key, password.toCharArray(), null);
            File file = getFile(parentDir);
            logger.info("Creating key store in " + file.getAbsolutePath());
            out = new FileOutputStream(file);
            keyStore.store(out, password.toCharArray());
            KEYSTORE.set(keyStore);
            STORE_PASSWORD.set(password.toCharArray());
        } catch (Exception e) {
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(out);
        }
    }

    public static void load(char[] password) {
        load(new File("conf"), password);
    }

    /**
     * Load a keystore from the given directory. If a password is given, then the keystore is
     * only loaded if the password is correct or not required. If no password is given, prompts
     * are provided for up to three times.
     *
     * @param parentDir the directory to load the keystore from.
     * @param password  the optional password for the store.
     */
    static void load(File parentDir, char[] password) {

        // Once a keystore is held, later calls return without checking any password.
        if (KEYSTORE.get() != null) {
            return;
        }

        File file = getFile(parentDir);
        // With no file, nothing is loaded and no error is raised; getPasswordEncryptionKey then
        // throws.
        if (file.exists()) {
            int tries = 0;
            char[] pwd = password;
            while (true) {
                try {
                    tries += 1;
                    if (KEYSTORE.compareAndSet(null, tryLoad(file, pwd))) {
                        STORE_PASSWORD.set(pwd);
                    }
                    break;
                } catch (DeployitKeyStoreException dkse) {
                    // if there was a password provided on the command line, exit immediately
                    if (password.length > 0)
                        throw dkse;

                    // The first failure comes from the empty password, so only later failures are
                    // reported as incorrect.
                    if (tries > 1)
                        System.out.println("\nThe password was incorrect.");

                    if (tries > 3)
                        throw dkse;

                    pwd = promptForPassword();
                }
            }
        }
    }

    private static KeyStore tryLoad(File file, char[] password) {
        FileInputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            logger.debug("Loading password encryption key from {}", file.getAbsolutePath());
            in = new FileInputStream(file);
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new DeployitKeyStoreException(e);
        } catch (GeneralSecurityException e) {
            throw new DeployitKeyStoreException(e);
        } finally {
            Closeables.closeQuietly(in);
        }
    }

    private static char[] promptForPassword() {
        System.out.println("\nPlease enter the password to unlock the encryption key.");
        // Prompting needs a console; without one the password must come from the command line.
        if (System.console() != null) {
            return System.console().readPassword("Password: ");
        } else {
            throw new DeployitKeyStoreException("No Console present to read from, please ensure the password to open the Deployit keystore is passed on the command line");
        }
    }

    public static SecretKey getPasswordEncryptionKey() {
        if (KEYSTORE.get() == null) {
            throw new DeployitKeyStoreException("Please load the password encryption key store before accessing a key.");
        }
        try {
            try {
                return (SecretKey) KEYSTORE.get().getKey(DEPLOYIT_PASSWORD_KEY, STORE_PASSWORD.get());
            } catch (UnrecoverableKeyException writtenWithTheFixedPassword) {
                return (SecretKey) KEYSTORE.get().getKey(DEPLOYIT_PASSWORD_KEY, passwordKeyEntryPassword.toCharArray());
            }
        } catch (Exception e) {
            throw new DeployitKeyStoreException(e);
        }
    }

    /**
     * For example, "conf" gives conf/repository-keystore.jceks.
     */
    static File getFile(File parentDir) {
        return new File(parentDir, KEYSTORE_FILE + "." + KEYSTORE_TYPE.toLowerCase());
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitKeyStore.class);

}
