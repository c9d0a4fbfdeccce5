/*
 * Checks the help text that HelpScanner and the client objects print to standard output. Before
 * each test, System.out is swapped for a stream into a byte buffer, and after each test the
 * earlier stream is put back. This lets the printed text be compared as one string. The cases are
 * the list of objects, one object's method list, and one method's details.
 */
package com.torrotro.deployit.cli.help;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.torrotro.deployit.cli.api.DeployitClient;
import com.torrotro.deployit.cli.api.DeploymentClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpScannerTest {

    /**
     * The stream in place when the instance was made, which restore puts back so later tests print
     * normally again.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void capture() {
        // Autoflush is on, so everything written is already in the buffer when the test reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    @Test
    public void theObjectListShowsNameAndDescription() {
        // A HashSet keeps no order. The fixed order in the expected text, with deployit before
        // deployment, must therefore come from the printer itself. Each line is the object's name
        // followed by its description.
        HelpScanner.printHelp(new HashSet<Class<?>>(Arrays.<Class<?>>asList(DeploymentClient.class, DeployitClient.class)));
        assertEquals("Deployit Objects available on the CLI:\n\n"
                + "* deployit: The main gateway to interfacing with Deployit.\n"
                + "* deployment: Perform tasks related to setting up deployments\n\n"
                + "To know more about a specific object, type <objectname>.help()\n"
                + "To get to know more about a specific method of an object, type <objectname>.help(\"<methodname>\")\n\n", printed.toString());
    }

    @Test
    public void objectHelpListsTheDocumentedMethodsOnly() {
        new DeploymentClient().help();
        String help = printed.toString();
        // The object help begins with the name and description, then a blank line, then one line
        // per method: the call with typed parameter names, then " : " and the return type, ending
        // in a trailing space.
        assertTrue(help.startsWith("deployment: Perform tasks related to setting up deployments\n\nThe methods available are:\n* deployment.deploy(Deployment deployment) : FullTaskInfo \n"));
        assertTrue(help.contains("* deployment.generateSingleDeployed(String deployable, String container, String type, Deployment deployment) : Deployment \n"));
        // createTask must not appear anywhere in the object help, not even in passing.
        assertTrue(!help.contains("createTask"));
        // Only checks that DeployitClient's help runs without an exception; its printed text is
        // not asserted.
        new DeployitClient().help();
    }

    @Test
    public void methodHelpShowsTheDetails() {
        new DeploymentClient().help("prepareInitial");
        // A method's help is its signature line, then Description, Parameters (each indented two
        // spaces as name: text) and Returns (written as type - text). Each section ends with a
        // blank line.
        assertEquals("* deployment.prepareInitial(String version, String environment) : Deployment \n\n"
                + "Description:\nPrepare an initial deployment of a version to an environment\n\n"
                + "Parameters:\n  version: The source deployment package that is to be deployed\n  environment: The environment that you want to deploy to\n\n"
                + "Returns:\nDeployment - A deployment that can be edited further\n\n", printed.toString());
    }
}
