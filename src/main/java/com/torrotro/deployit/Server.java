/*
 * Builds and runs the embedded Jetty server. The static start loads the encryption keystore,
 * initialises password encryption and loads the configuration. The constructor then checks the
 * HTTP port and wires the connector, filters, default servlet, plugins, Spring and RESTEasy into
 * one servlet context. The instance start method registers with the event bus, starts Jetty and
 * arms two shutdown paths. A ShutdownEvent counts down a static latch that releases a waiting
 * thread, while a JVM shutdown hook covers process termination; both paths call the synchronized
 * stop.
 */
package com.torrotro.deployit;

import com.google.common.base.Strings;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.core.rest.resteasy.Mime4jStorageProvider;
import com.torrotro.deployit.engine.spi.event.SystemStartedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.NoOptionsFilter;
import com.torrotro.deployit.jetty.RequestHeadersEncodedAsParametersFilter;
import com.torrotro.deployit.jetty.ResponseCodeManglingFilter;
import com.torrotro.deployit.util.DeployitKeyStore;
import com.torrotro.deployit.util.DeployitKeyStoreException;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jcr.Repository;

import nl.javadude.t2bus.Subscribe;

import org.apache.jackrabbit.j2ee.JcrRemotingServlet;
import org.apache.james.mime4j.storage.DefaultStorageProvider;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.DelegatingFilterProxy;

public class Server {

    private final DeployitConfig deployItConfiguration;

    /**
     * Both are assigned in setupJetty; setupJackRabbitAccess, setupSpring, setupRest, start and
     * stop all rely on them being set first.
     */
    private org.mortbay.jetty.Server jettyServer;
    private Context contextRoot;

    /**
     * One-shot latch shared by all instances: shutdownListener counts it down and the event thread
     * waiting on it then calls stop. Once at zero it stays there, so any later await returns at
     * once.
     */
    private static volatile CountDownLatch shutdownLatch = new CountDownLatch(1);

    public static void start(DeployitOptions deployitOptions) {
        try {
            // A null keystore password becomes an empty char array. If loading fails the method
            // returns without starting anything, before PasswordEncrypter.init reads the key from
            // the keystore.
            DeployitKeyStore.load(Strings.nullToEmpty(deployitOptions.getRepositoryKeystorePassword()).toCharArray());
        } catch (DeployitKeyStoreException e) {
            System.out.println("Could not load the encryption key. The server will not start.");
            return;
        }

        // Initialize the password encrypter
        PasswordEncrypter.init(DeployitKeyStore.getPasswordEncryptionKey());

        DeployitConfiguration.load();
        // The configuration is loaded only after the encrypter is initialised, and the new Server
        // is started immediately.
        new Server(DeployitConfiguration.getInstance(), deployitOptions).start();
    }

    /**
     * All wiring happens here, and the order matters: setupJetty creates contextRoot, which
     * setupSpring and setupRest then fill with init parameters, filters, listeners and servlets. A
     * busy port ends the whole JVM with exit code 1.
     */
    public Server(DeployitConfig configuration, DeployitOptions deployitOptions) {
        deployItConfiguration = configuration;

        if (portIsAvailable()) {
            setupJetty(deployitOptions);
            bootPlugins();
            setupSpring();
            setupRest();
        } else {
            logger.error("Cannot start Deployit server, port " + deployItConfiguration.getHttpPort() + " already in use.");
            logger.error("Perhaps another instance of Deployit is running. If so, please shutdown the other instance of Deployit.");
            System.exit(1);
        }
    }

    private boolean portIsAvailable() {
        try {
            // Availability is probed by binding a ServerSocket to the port on all local addresses
            // and closing it at once. Any exception, not only a bind conflict, counts as
            // unavailable.
            new ServerSocket(deployItConfiguration.getHttpPort()).close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    private void setupJetty(DeployitOptions deployitOptions) {
        int port = deployItConfiguration.getHttpPort();
        String webContextRoot = deployItConfiguration.getWebContextRoot();
        String documentRootPackage = "web";

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.",
                    new Object[]{port, webContextRoot, documentRootPackage});
        }

        jettyServer = new org.mortbay.jetty.Server();

        //HTTP Connector
        SocketConnector connector = new SocketConnector();

        // SSL Connector
        if (deployItConfiguration.isSsl()) {
            logger.debug("Setting up Jetty to use SSL");
            SslSocketConnector sslConnector = new SslSocketConnector();
            sslConnector.setMaxIdleTime(30000);
            sslConnector.setKeystore(deployItConfiguration.getKeyStorePath());
            sslConnector.setPassword(deployItConfiguration.getKeyStorePassword());
            sslConnector.setKeyPassword(deployItConfiguration.getKeyStoreKeyPassword());
            String protocol = deployItConfiguration.getSslProtocol();
            // The protocol is set only when non-blank; otherwise the connector keeps its own
            // default.
            if (!Strings.nullToEmpty(protocol).trim().isEmpty()) {
                sslConnector.setProtocol(protocol);
            }
            connector = sslConnector;
        }

        connector.setHost(deployItConfiguration.getHttpBindAddress());
        connector.setPort(port);

        logger.info("Connector listen {} on {}:{}",
                new Object[]{(deployItConfiguration.isSsl() ? "secure" : "no-secure"), connector.getHost(), connector.getPort()});


        jettyServer.addConnector(connector);

        // Thread pool bounds come from configuration. Graceful shutdown gives in-flight requests
        // up to 1000 ms when Jetty stops.
        BoundedThreadPool threadPool = new BoundedThreadPool();
        threadPool.setMinThreads(deployItConfiguration.getMinThreads());
        threadPool.setMaxThreads(deployItConfiguration.getMaxThreads());
        jettyServer.setThreadPool(threadPool);
        jettyServer.setGracefulShutdown(1000);

        // The context is mounted at the configured context root with option flags 0. Two filters
        // apply to all paths, while header-to-parameter decoding applies only to the reports and
        // repository REST paths.
        contextRoot = new Context(jettyServer, webContextRoot, 0);
        contextRoot.addFilter(NoOptionsFilter.class, "*", 0);
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*", 0);
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/repository/*", 0);
        contextRoot.addFilter(ResponseCodeManglingFilter.class, "*", 0);

        // The default servlet serves static content from the "web" classpath package at "/", with
        // directory listing turned off.
        ServletHolder defaultServletHolder = new ServletHolder();
        defaultServletHolder.setServlet(new ClassPathResourceContentServlet(documentRootPackage));
        defaultServletHolder.setInitParameter("dirAllowed", "false");
        contextRoot.addServlet(defaultServletHolder, "/");

        // The JCR remoting servlets are exposed only in test mode.
        if (deployitOptions.isTestModeEnabled()) {
            setupJackRabbitAccess();
        }
    }

    private void setupJackRabbitAccess() {
        // Each servlet resolves the "jcrRepository" bean from the Spring web application context
        // attached to its servlet context. That context is created by the Spring loader listener
        // added in setupRest.
        ServletHolder remotingServletHolder = new ServletHolder(new JcrRemotingServlet() {
            @Override
            protected Repository getRepository() {
                WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
                return (Repository) context.getBean("jcrRepository");
            }
        });
        remotingServletHolder.setName("RepositoryAccessServlet");
        String repositoryPrefix = "/repository-test";
        remotingServletHolder.setInitParameter("resource-path-prefix", repositoryPrefix);
        contextRoot.addServlet(remotingServletHolder, repositoryPrefix + "/*");

        ServletHolder webdavServletHolder = new ServletHolder(new JcrRemotingServlet() {
            public Repository getRepository() {
                WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
                return (Repository) context.getBean("jcrRepository");
            }
        });
        webdavServletHolder.setName("Webdav");
        repositoryPrefix = "/repository";
        webdavServletHolder.setInitParameter("resource-path-prefix", repositoryPrefix);
        // Only this second instance maps requests without authentication to guest credentials.
        webdavServletHolder.setInitParameter("missing-auth-mapping", "guestcredentials");
        contextRoot.addServlet(webdavServletHolder, repositoryPrefix + "/*");

    }

    private static void bootPlugins() {
        // Called from the constructor after Jetty is configured but before the Spring
        // configuration locations are set.
        LocalBooter.boot();
    }

    private void setupSpring() {
        Map<String, String> params = contextRoot.getInitParams();

        // The third location uses classpath*, so any number of hotfix-context.xml files, including
        // none, are loaded alongside the two fixed files.
        params.put(ContextLoader.CONFIG_LOCATION_PARAM,
                "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml");
        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + params.get(ContextLoader.CONFIG_LOCATION_PARAM));
        }

        FilterHolder filter = new FilterHolder(DelegatingFilterProxy.class);
        filter.setName("springSecurityFilterChain");
        contextRoot.addFilter(filter, "/deployit/*", 1);
    }

    private void setupRest() {
        // ResteasyBootstrap is registered before RESTEasy's Spring loader listener because that
        // listener uses the deployment the bootstrap places in the servlet context.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new SpringContextLoaderListener());

        ServletHolder servletHolder = new ServletHolder(HttpServletDispatcher.class);
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/deployit");
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        contextRoot.addServlet(servletHolder, "/deployit/*");
        contextRoot.setResourceBase(".");

        // Replaces the process-wide default storage provider that mime4j uses for parsed message
        // bodies.
        DefaultStorageProvider.setInstance(new Mime4jStorageProvider());
    }

    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            // Registered before the start, so a ShutdownEvent published while starting (a declined
            // upgrade) is not lost.
            EventBusHolder.register(this);
            jettyServer.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }

            logger.info("The Deployit server has started.");

            createShutdownEventThreadAndShutdownHook();

            String url = (deployItConfiguration.isSsl() ? "https" : "http") + "://" + InetAddress.getLocalHost().getHostName() + ":" + deployItConfiguration.getHttpPort() + deployItConfiguration.getWebContextRoot();
            logger.info("You can now point your browser to {} or start the command line interface with \"cli.sh\" or \"cli.cmd\"", url);

            EventBusHolder.publish(new SystemStartedEvent());
        } catch (Exception e) {
            logger.error("Error occured while starting Jetty", e);
        }
    }

    private synchronized void stop() {
        // Synchronized and guarded by isRunning so both the event thread and the shutdown hook can
        // call it. The second caller waits for the first and then finds Jetty already stopped.
        if (jettyServer.isRunning()) {
            logger.info("Shutting down the Deployit server.");

            try {
                jettyServer.stop();
                logger.info("The Deployit server has shut down.");
            } catch (Exception e) {
                logger.error("Error occurred while trying to stop Jetty", e);
            }
        }
    }

    private void createShutdownEventThreadAndShutdownHook() {
        Thread shutdownEventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On interruption the flag is restored and stop still runs, so an interrupt
                    // stops the server just as a ShutdownEvent would.
                    shutdownLatch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                logger.trace("Shutting down the Deployit server because a shutdown event was received.");
                stop();
            }
        });
        shutdownEventThread.start();

        // The hook covers termination without a ShutdownEvent, such as a signal or System.exit.
        // The event thread may still be blocked on the latch at that point.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                logger.trace("Shutting down the Deployit server because the process is being terminated.");
                stop();
            }
        }));
    }

    /**
     * Invoked by the event bus for each ShutdownEvent once start has registered this instance. It
     * only releases the latch and leaves the actual stop to the event thread; repeated events have
     * no further effect.
     */
    @Subscribe
    public void shutdownListener(ShutdownEvent event) {
        logger.trace("Received shutdown event.");
        Server.shutdownLatch.countDown();
    }

    private static final Logger logger = LoggerFactory.getLogger(Server.class);

}
