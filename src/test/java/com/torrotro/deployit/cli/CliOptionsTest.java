/*
 * Tests CliOptions.parse. With no arguments it gives localhost, port 4516 and conf/cli.conf, with
 * no login flags set. Each option is read into its getter. An unknown option, a missing value, a
 * non-numeric port or -help make parse return null instead of options.
 */
package com.torrotro.deployit.cli;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CliOptionsTest {

    @Test
    public void defaultsLeaveTheLoginToTheFileOrThePrompt() {
        CliOptions options = CliOptions.parse();
        assertEquals("localhost", options.getHost());
        assertEquals(4516, options.getPort());
        // Both on-command-line flags stay false when no login options are given, so the login is
        // left to the file or the prompt.
        assertFalse(options.isUsernameOnCommandline());
        assertFalse(options.isPasswordOnCommandline());
        assertFalse(options.isSecured() || options.isQuiet() || options.isExposeProxies());
        assertEquals(new File("conf", "cli.conf"), options.getConfigurationFile());
    }

    @Test
    public void readsEveryOption() {
        CliOptions options = CliOptions.parse("-host", "h", "-port", "8443", "-context", "/d", "-username", "u", "-password", "p",
                "-secure", "-q", "-expose-proxies", "-configuration", "my.conf");
        assertEquals("h", options.getHost());
        assertEquals(8443, options.getPort());
        assertEquals("/d", options.getContext());
        // Giving -username and -password sets both flags as well as the two values.
        assertTrue(options.isUsernameOnCommandline() && options.isPasswordOnCommandline());
        assertEquals("u", options.getUsername());
        assertEquals("p", options.getPassword());
        assertTrue(options.isSecured() && options.isQuiet() && options.isExposeProxies());
        assertEquals(new File("my.conf"), options.getConfigurationFile());
    }

    @Test
    public void aBadCommandLineStartsNothing() {
        assertNull(CliOptions.parse("-verbose"));
        assertNull(CliOptions.parse("-host"));
        assertNull(CliOptions.parse("-port", "http"));
        assertNull(CliOptions.parse("-help"));
    }
}
