package com.torrotro.deployit;

import com.torrotro.deployit.setup.Setup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeployitBootstrapper {

    private static final Logger logger = LoggerFactory.getLogger(DeployitBootstrapper.class);

    public static void main(String[] args) {
        DeployitOptions options = DeployitOptions.parseCommandLine(args);

        if (options == null) {
            return;
        }

        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        logger.info("Deployit version {} (built at {})", releaseInfo.getVersion(), releaseInfo.getDate());
        logger.info("(c) 2008-{} Example Software", new SimpleDateFormat("yyyy").format(new Date()));

        // With the setup flag, only setup runs and the server is not started on this path.
        if (options.isDoSetup()) {
            startSetup(options);

        } else {
            // Without the setup flag, a missing configuration runs setup and then falls through to
            // starting the server. With an existing configuration, the reinitialize flag only
            // produces a warning.
            if (!DeployitConfiguration.exists()) {
                logger.error("Configuration not found...");
                startSetup(options);

            } else {
                if (options.isReinitialize()) {
                    logger.warn("Not re-initializing as the -setup flag is missing.");
                }
            }

            startServer(options);
        }
    }

    private static void startServer(DeployitOptions options) {
        logger.info("Starting server...");
        Server.start(options);
    }

    private static void startSetup(DeployitOptions options) {
        logger.info("Starting setup...");
        Setup.setup(options);
    }
}
