/*
 * Brings the stored repository up to date at startup: after construction, every Upgrade subtype
 * found by classpath scanning is created as a Spring bean and grouped by the component of its
 * target version. The core component is handled first, then each registered plugin. For each, the
 * stored version is read from the JCR versions node, and the upgrades that accept it are chosen
 * and sorted. After one console confirmation they run grouped by target version, each group in its
 * own session save followed by recording that version. A component with no stored version is
 * instead stamped with its current plugin version.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import nl.javadude.scannit.Scannit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Upgrader is responsible for running upgrades on an existing repository.
 */
@Component
public class Upgrader {

    /**
     * Key of the core component; it is upgraded before any plugin and skipped in the plugin loop
     * so it is not processed twice.
     */
    private static final String DEPLOYIT_COMPONENT = "deployit";

    private ApplicationContext context;

    private JcrTemplate jcrTemplate;

    /**
     * Filled by doUpgrade before any component is checked; upgradeComponent reads it, so it must
     * not run before doUpgrade has set this.
     */
    private ListMultimap<String, Upgrade> upgradeBeans;

    /**
     * Set only after a "yes", so the prompt repeats for each component with upgrades until one
     * confirmation; later components then upgrade without asking.
     */
    private boolean questionAsked = false;

    @Autowired
    public Upgrader(ApplicationContext context, JcrTemplate jcrTemplate) {
        this.context = context;
        this.jcrTemplate = jcrTemplate;
    }

    @PostConstruct
    public void doUpgrade() {
        upgradeBeans = getUpgrades();
        Set<String> registeredPlugins = PluginVersions.getRegisteredPlugins();

        upgradeComponent(DEPLOYIT_COMPONENT);
        // running plugin upgrades second
        for (String component : Iterables.concat(registeredPlugins)) {
            if (DEPLOYIT_COMPONENT.equals(component)) {
                continue;
            }

            upgradeComponent(component);
        }
    }

    void upgradeComponent(String component) {
        logger.debug("Checking component [{}] for upgrades", component);
        Version componentVersion = readVersionOfComponent(component);
        logger.debug("Component [{}] has version [{}] in the Deployit repository", component, componentVersion);
        // A component with no upgrade beans yields an empty list and falls through to the
        // unregistered-version branch.
        List<Upgrade> applicableUpgrades = filterUpgrades(ensureNotNull(upgradeBeans.get(component)), componentVersion);

        if (!applicableUpgrades.isEmpty()) {
            Collections.sort(applicableUpgrades);
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", new Object[]{component, componentVersion, applicableUpgrades});
            if (!questionAsked) {
                System.out.println("*** WARNING ***");
                System.out.println("We detected that we need to upgrade your Deployit repository");
                System.out.println("Before continuing we suggest you backup your Deployit repository in case the upgrade fails.");
                System.out.println("Please ensure you have 'INFO' level logging configured.");
                System.out.print("Please enter 'yes' if you want to continue [no]: ");
                // read returns null once standard input has ended; comparing from the literal side
                // makes that count as a refusal.
                String response = read();
                if (!"yes".equalsIgnoreCase(response)) {
                    logger.error("Did not receive an affirmative response on running upgrades, shutting down.");
                    // Declining publishes a shutdown and returns without applying or storing
                    // anything, but the loop in doUpgrade still moves on to the next component.
                    EventBusHolder.publish(new ShutdownEvent());
                    return;
                }

                questionAsked = true;
            }

            applyUpgrades(applicableUpgrades);
        } else if (componentVersion.equals(Version.valueOf(component, "0.0.0"))) {
            Version currentPluginVersion = Version.valueOf(component, PluginVersions.getVersionFor(component));
            logger.info("Registering previous unregistered version: [{}]", currentPluginVersion);
            storeVersionOfComponent(currentPluginVersion);
        }
    }

    /**
     * Writes the version string as a property named after the component, saving it in its own JCR
     * callback.
     */
    void storeVersionOfComponent(final Version version) {

        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                Node node = getVersionsNode(session);
                node.setProperty(version.getComponent(), version.getVersion());
                session.save();
                return null;
            }
        });
    }

    /**
     * A missing property reads as 0.0.0, the value the rest of the class treats as an unregistered
     * component.
     */
    Version readVersionOfComponent(final String component) {
        return jcrTemplate.execute(new JcrCallback<Version>() {
            @Override
            public Version doInJcr(Session session) throws RepositoryException {
                Node node = getVersionsNode(session);
                if (node.hasProperty(component)) {
                    Property versionProp = node.getProperty(component);
                    return Version.valueOf(component, versionProp.getString());
                }

                return Version.valueOf(component, "0.0.0");
            }
        });
    }

    /**
     * Creates the versions node under the root on first use; a created node is persisted only when
     * the caller saves the session.
     */
    private Node getVersionsNode(Session session) throws RepositoryException {
        try {
            // see if versions node exists
            return session.getNode("/$configuration/versions");
        } catch (PathNotFoundException pnfe) {
            // create new versions node
            return session.getRootNode().addNode("$configuration/versions");
        }
    }

    private void applyUpgrades(List<Upgrade> applicableUpgrades) {

        // Groups upgrades by target version so all upgrades to the same version share one session
        // and one save.
        final ImmutableListMultimap<Version, Upgrade> versionToUpgradeMap = Multimaps.index(applicableUpgrades, new Function<Upgrade, Version>() {
            @Override
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        });

        // The HashSet leaves one entry per target version but drops their order, which the sort
        // below restores.
        List<Version> versions = Lists.newArrayList(Sets.newHashSet(Lists.transform(applicableUpgrades, new Function<Upgrade, Version>() {
            @Override
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        })));

        // Each version once, in ascending order, so each step starts from the state left by the
        // previous version.
        Collections.sort(versions);
        for (final Version version : versions) {

            logger.info("Upgrading to version [{}]", version);

            jcrTemplate.execute(new JcrCallback<Object>() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {

                    for (Upgrade applicableUpgrade : versionToUpgradeMap.get(version)) {
                        // Every upgrade works on this same session, so its changes go out with the
                        // save below; a false result throws before the save is reached, and that
                        // version is not recorded.
                        if (!applicableUpgrade.doUpgrade(new RawRepositoryImpl(session))) {
                            throw new UpgradeException("Could not perform upgrade %s to upgrade to %s", applicableUpgrade.getClass(), applicableUpgrade.upgradeVersion());
                        }
                    }
                    session.save();
                    return null;
                }
            });

            // Recording after each version means a failure part-way leaves the last completed
            // version stored. For example, with upgrades to 1.1 and 1.2 where 1.2 fails, the next
            // run reads 1.1.
            storeVersionOfComponent(version);

        }
    }

    private List<Upgrade> filterUpgrades(Collection<Upgrade> upgradeBeans, final Version repoVersion) {
        // An unregistered component runs no upgrades; upgradeComponent stores its current version
        // instead.
        if (repoVersion.getVersion().equals("0.0.0")) {
            return Lists.newArrayList();
        }

        List<Upgrade> applicableUpgrades = Lists.newArrayList(
                Collections2.filter(upgradeBeans, new Predicate<Upgrade>() {
                    @Override
                    public boolean apply(Upgrade input) {
                        // Each upgrade decides from the stored repository version whether it
                        // applies.
                        return input.shouldBeApplied(repoVersion);
                    }
                })
        );
        Collections.sort(applicableUpgrades);
        return applicableUpgrades;
    }

    protected ListMultimap<String, Upgrade> getUpgrades() {
        Set<Class<? extends Upgrade>> upgradeClasses = Scannit.getInstance().getSubTypesOf(Upgrade.class);
        logger.debug("Found the following upgraders: [{}]", upgradeClasses);
        return Multimaps.index(
                Collections2.transform(
                        upgradeClasses,
                        new Function<Class<? extends Upgrade>, Upgrade>() {
                            @Override
                            public Upgrade apply(Class<? extends Upgrade> input) {
                                // Creating through the application context's factory gives each
                                // upgrade its autowired dependencies.
                                return context.getAutowireCapableBeanFactory().createBean(input);
                            }
                        }
                ),
                new Function<Upgrade, String>() {
                    @Override
                    public String apply(Upgrade input) {
                        // Keying by the target version's component ties each upgrade to the stored
                        // version it is compared against.
                        return input.upgradeVersion().getComponent();
                    }
                }
        );
    }

    /**
     * Returns one trimmed line from standard input, or null once input has ended; an IOException
     * is rethrown unchecked.
     */
    protected String read() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line = stdin.readLine();
            if (line == null) {
                return line;
            }
            return line.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Turns a null lookup result into an empty list so callers can filter without a null check.
     */
    private static <T> List<T> ensureNotNull(List<T> list) {
        return list == null ? Lists.<T>newArrayList() : list;
    }

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
}
