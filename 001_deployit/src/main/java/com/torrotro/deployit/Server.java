/*
 * Builds and runs the embedded Jetty web server. The constructor checks that the HTTP port is
 * free, configures the connector, thread pool, filters and servlets, boots plugins, and wires
 * Spring and RESTEasy into one servlet context; start() then launches it. The contextRoot field is
 * created by setupJetty and extended by the later setup steps, so they must run in that order.
 * Shutdown comes either from a static latch that a ShutdownEvent on the EventBus releases or from
 * a JVM shutdown hook, and both paths call the synchronized stop().
 */
package com.torrotro.deployit;

import com.google.common.base.Strings;
import com.torrotro.deployit.core.rest.resteasy.Mime4jStorageProvider;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.event.EventCallback;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jetty.ClassPathResourceContentServlet;
import com.torrotro.deployit.jetty.MethodOverrideFilter;
import com.torrotro.deployit.jetty.RequestHeadersEncodedAsParametersFilter;
import com.torrotro.deployit.plugin.api.boot.PluginBooter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.jcr.Repository;

import org.apache.jackrabbit.j2ee.JcrRemotingServlet;
import org.apache.james.mime4j.storage.DefaultStorageProvider;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.plugins.server.servlet.ResteasyBootstrap;
import org.jboss.resteasy.plugins.spring.SpringContextLoaderListener;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.DelegatingFilterProxy;

public class Server {

    private final DeployitConfig deployItConfiguration;

    private org.mortbay.jetty.Server jettyServer;

    /**
     * The single servlet context that holds every filter, servlet, listener and init parameter; it
     * stays null until setupJetty runs.
     */
    private Context contextRoot;

    /**
     * Has a count of one and is shared by all instances: one countDown from the ShutdownEvent
     * callback releases the waiting thread, and later events change nothing because the count
     * stays at zero.
     */
    private static volatile CountDownLatch shutdownLatch;

    /**
     * Loads the configuration before constructing, because the constructor immediately reads the
     * port and other values from the loaded instance.
     */
    public static void start(DeployitOptions options) {
        DeployitConfiguration.load();
        new Server(DeployitConfiguration.getInstance(), options).start();
    }

    public Server(DeployitConfig deployItConfiguration, DeployitOptions options) {
        this.deployItConfiguration = deployItConfiguration;

        // On a busy port the process exits with status 1 instead of throwing, so no partly built
        // server is ever returned.
        if (portIsAvailable()) {
            setupJetty(options);
            bootPlugins();
            setupSpring();
            setupRest();
        } else {
            logger.error("Cannot start Deployit server, port " + deployItConfiguration.getHttpPort() + " already in use.");
            logger.error(
                "Perhaps another instance of Deployit is running. If so, please shutdown the other instance of Deployit.");
            System.exit(1);
        }
    }

    /**
     * Probes the port by binding a ServerSocket and closing it at once. Any failure, not only an
     * address already in use, counts as unavailable. The probe binds on all local addresses, not
     * on the configured bind address.
     */
    private boolean portIsAvailable() {
        try {
            new ServerSocket(deployItConfiguration.getHttpPort()).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void setupJetty(DeployitOptions options) {
        int httpPort = deployItConfiguration.getHttpPort();
        String webContextRoot = deployItConfiguration.getWebContextRoot();
        String documentRoot = "web";

        if (logger.isDebugEnabled()) {
            logger.debug("Setting up Jetty server on port {} with context root {} using package {} for document root.", new Object[] { httpPort, webContextRoot,
                documentRoot });
        }

        jettyServer = new org.mortbay.jetty.Server();
        // Starts as a plain connector and is replaced below by the SSL connector, which is a
        // subclass, so the host, port and registration code after the if block applies to both.
        SocketConnector socketConnector = new SocketConnector();
        if (deployItConfiguration.isSsl()) {
            logger.debug("Setting up Jetty to use SSL");

            SslSocketConnector sslConnector = new SslSocketConnector();
            // Idle SSL connections are dropped after 30000 ms; the plain connector keeps its
            // default.
            sslConnector.setMaxIdleTime(30000);
            sslConnector.setKeystore(deployItConfiguration.getKeyStorePath());
            sslConnector.setPassword(deployItConfiguration.getKeyStorePassword());
            sslConnector.setKeyPassword(deployItConfiguration.getKeyStoreKeyPassword());

            String sslProtocol = deployItConfiguration.getSslProtocol();
            // A null, empty or blank protocol leaves the connector's default protocol in place;
            // for example, " " trims to empty and is skipped.
            if (!Strings.nullToEmpty(sslProtocol).trim().isEmpty()) {
                sslConnector.setProtocol(sslProtocol);
            }

            socketConnector = sslConnector;
        }


        socketConnector.setHost(deployItConfiguration.getHttpBindAddress());
        socketConnector.setPort(httpPort);
        logger.info("Connector listen {} on {}:{}", new Object[] {deployItConfiguration.isSsl() ? "secure" : "no-secure", socketConnector.getHost(), socketConnector.getPort()});
        jettyServer.addConnector(socketConnector);
        BoundedThreadPool threadPool = new BoundedThreadPool();
        threadPool.setMinThreads(deployItConfiguration.getMinThreads());
        threadPool.setMaxThreads(deployItConfiguration.getMaxThreads());
        jettyServer.setThreadPool(threadPool);
        // When stopping, Jetty waits up to 1000 ms for requests still in progress.
        jettyServer.setGracefulShutdown(1000);

        contextRoot = new Context(jettyServer, webContextRoot, Context.SESSIONS);
        // The header-to-parameter filter applies only to report URLs, while the method override
        // filter runs on every request path.
        contextRoot.addFilter(RequestHeadersEncodedAsParametersFilter.class, "/deployit/reports/*", Handler.REQUEST);
        contextRoot.addFilter(MethodOverrideFilter.class, "*", Handler.REQUEST);

        // Because it is mapped to "/", this servlet serves any path not claimed by a more specific
        // mapping, reading content from the "web" document root.
        ServletHolder resourceHolder = new ServletHolder();
        resourceHolder.setServlet(new ClassPathResourceContentServlet(documentRoot));
        contextRoot.addServlet(resourceHolder, "/");

        if (options.isTestModeEnabled()) {
            setupJackRabbitAccess();
        }
    }

    private void setupJackRabbitAccess() {
        // The repository is fetched by bean name from the Spring web application context when the
        // servlet asks for it, so it resolves only once the context started by the listener added
        // in setupRest exists.
        ServletHolder repositoryTestHolder = new ServletHolder(new JcrRemotingServlet() {
            @Override
            protected Repository getRepository() {
                return (Repository) WebApplicationContextUtils.getWebApplicationContext(getServletContext()).getBean("jcrRepository");
            }
        });
        repositoryTestHolder.setName("RepositoryAccessServlet");
        final String repositoryTestPathPrefix = "/repository-test";
        // This prefix init parameter and the servlet mapping below are built from the same
        // constant, so they stay in step.
        repositoryTestHolder.setInitParameter("resource-path-prefix", repositoryTestPathPrefix);
        contextRoot.addServlet(repositoryTestHolder, repositoryTestPathPrefix + "/*");

        // Built the same way as the test servlet but under the "/repository" prefix, with the
        // extra missing-auth-mapping init parameter.
        ServletHolder webdavHolder = new ServletHolder(new JcrRemotingServlet() {
            @Override
            public Repository getRepository() {
                return (Repository) WebApplicationContextUtils.getWebApplicationContext(getServletContext()).getBean("jcrRepository");
            }
        });
        webdavHolder.setName("Webdav");
        final String webdavPathPrefix = "/repository";
        webdavHolder.setInitParameter("resource-path-prefix", webdavPathPrefix);
        webdavHolder.setInitParameter("missing-auth-mapping", "guestcredentials");
        contextRoot.addServlet(webdavHolder, webdavPathPrefix + "/*");

    }

    private void bootPlugins() {
        PluginBooter.boot();
    }

    private void setupSpring() {
        // The context loader listener added in setupRest reads contextConfigLocation from these
        // context init parameters.
        Map initParams = contextRoot.getInitParams();
        // Lists three comma-separated locations; the classpath*: prefix on the hotfix file
        // collects every match on the classpath and allows none to be present.
        initParams.put("contextConfigLocation",
            "classpath:spring/deployit-context.xml,classpath:deployit-security.xml,classpath*:hotfix-context.xml");

        if (logger.isDebugEnabled()) {
            logger.debug("Using Spring configuration - " + initParams.get("contextConfigLocation"));
        }

        FilterHolder securityFilterHolder = new FilterHolder(DelegatingFilterProxy.class);
        securityFilterHolder.setName("springSecurityFilterChain");
        contextRoot.addFilter(securityFilterHolder, "/deployit/*", Handler.REQUEST);
    }

    private void setupRest() {
        // SpringContextLoaderListener relies on the RESTEasy deployment that the bootstrap
        // listener places in the servlet context, so the order of these two registrations matters.
        contextRoot.addEventListener(new ResteasyBootstrap());
        contextRoot.addEventListener(new SpringContextLoaderListener());
        
        ServletHolder dispatcherHolder = new ServletHolder(HttpServletDispatcher.class);
        // Because the prefix equals the dispatcher's mapping, a request to /deployit/x is matched
        // against resources as /x.
        contextRoot.getInitParams().put("resteasy.servlet.mapping.prefix", "/deployit");
        // Turns off expansion of XML entity references in RESTEasy's document providers.
        contextRoot.getInitParams().put("resteasy.document.expand.entity.references", "false");
        contextRoot.addServlet(dispatcherHolder, "/deployit/*");
        contextRoot.setResourceBase(".");
        
        // Sets the mime4j storage provider for the whole JVM, which affects every mime4j use and
        // not only this context.
        DefaultStorageProvider.setInstance(new Mime4jStorageProvider());
    }

    /**
     * Failures while starting are logged and swallowed, so the caller returns normally, and in
     * that case no shutdown thread or hook is installed.
     */
    public void start() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting Jetty");
            }
            jettyServer.start();
            if (logger.isDebugEnabled()) {
                logger.debug("Jetty started");
            }
            logger.info("The Deployit server has started.");
            createShutdownEventThreadAndShutdownHook();
            String url = (deployItConfiguration.isSsl() ? "https" : "http")
                    + "://" + InetAddress.getLocalHost().getHostName() + ":" + deployItConfiguration.getHttpPort() + deployItConfiguration.getWebContextRoot();
            logger.info("You can now point your browser to {} or start the command line interface with \"cli.sh\" or \"cli.cmd\"", url);
        } catch (Exception e) {
            logger.error("Error occured while starting Jetty", e);
        }
    }

    /**
     * Both the event thread and the shutdown hook can call this method. Synchronization plus the
     * isRunning check make the second call do nothing.
     */
    private synchronized void stop() {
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
        // The waiter thread blocks until a ShutdownEvent counts the latch down. An interrupt also
        // ends the wait; the interrupt flag is restored and the server is stopped anyway.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    shutdownLatch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                logger.trace("Shutting down the Deployit server because a shutdown event was received.");
                stop();
            }
        }).start();

        // Stops Jetty when the JVM is terminated, for example by Ctrl+C or a termination signal.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                logger.trace("Shutting down the Deployit server because the process is being terminated.");
                stop();
            }
        }));
    }

    /**
     * Declared before the static block, so it is initialized before the ShutdownEvent callback is
     * registered.
     */
    private static final Logger logger = LoggerFactory.getLogger(Server.class);

    static {
        // Runs once per class load, before any Server exists. An event received before start()
        // therefore already leaves the latch at zero, and the waiter thread stops the server as
        // soon as it begins.
        shutdownLatch = new CountDownLatch(1);
        EventBus.registerForEvent(ShutdownEvent.class, new EventCallback<ShutdownEvent>() {
            @Override
            public void receive(ShutdownEvent event) {
                logger.trace("Received shutdown event.");
                shutdownLatch.countDown();
            }
        });
    }

}
