/*
 * Parses the command line, logs a version banner, then either runs setup alone or starts the
 * server. When no configuration exists, setup runs first.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.setup.Setup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a Deployit server instance.
 */
public class DeployitBootstrapper {

    public static void main(String[] args) {
        DeployitOptions deployitOptions = DeployitOptions.parseCommandLine(args);
        // A null options object ends main before the banner is logged or anything starts.
        if (deployitOptions == null) {
            return;
        }

        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("Deployit version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("(c) 2008-{} Example Software", new SimpleDateFormat("yyyy").format(new Date()));
        // With the setup flag only setup runs, and the server is not started in this branch.
        if (deployitOptions.isDoSetup()) {
            startSetup(deployitOptions);
        } else {
            // A missing configuration runs setup and then still falls through to startServer, so
            // the server starts once setup returns.
            if (!DeployitConfiguration.exists()) {
                logger.error("Configuration not found...");
                startSetup(deployitOptions);
            } else if (deployitOptions.isReinitialize()) {
                logger.warn("Not re-initializing as the -setup flag is missing.");
            }
            startServer(deployitOptions);
        }

    }

    private static void startServer(DeployitOptions deployitOptions) {
        logger.info("Starting server...");
        try {
            Server.start(deployitOptions);
        } catch (Throwable e) {
            logger.error("Fatal error starting server", e);
        }
    }

    private static void startSetup(DeployitOptions deployitOptions) {
        logger.info("Starting setup...");
        Setup.setup(deployitOptions);
    }

    private static final Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);
}
