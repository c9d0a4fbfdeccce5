/*
 * Builds deployed items by pairing deployables with an environment's member containers. Each
 * public method returns a multimap whose true key holds the newly generated deployeds and whose
 * false key holds deployeds carried over unchanged; only an upgrade puts anything under false.
 * Every entry point first merges the environment's dictionaries into one ConsolidatedDictionary.
 * The package-wide, selected and single-pair requests then go through generateDeployedsOfType,
 * while upgrades call the generator's upgrade method per existing deployed, and all four finish in
 * createValidDeployedMap. The injected generator and type calculator are shared by all calls.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.collect.Lists.newArrayList;

@Component
/**
 * Creates deployeds from given deployables and target containers.
 */
public class DeployedService {

    private static final Logger logger = LoggerFactory.getLogger(DeployedService.class);

    /**
     * Produces the actual Deployed instances, either of an explicit type, the most specific type,
     * or as an upgrade of an existing deployed.
     */
    private DeployedGenerator deployedGenerator;

    /**
     * Lists the deployed types allowed for a deployable type on a container type; consulted only
     * when an explicit deployed type is requested.
     */
    private TypeCalculator typeCalculator;

    @Autowired
    public DeployedService(DeployedGenerator generator, TypeCalculator typeCalculator) {
        this.deployedGenerator = generator;
        this.typeCalculator = typeCalculator;
    }

    /**
     * Crosses every deployable of the package with every member container using automatic
     * most-specific generation, so every result lands under true.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateAllDeployeds(Version pkg, Environment env) {
        Set<Container> containers = env.getMembers();
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(env.getDictionaries());
        List<Deployed> validDeployeds = generateDeployedsOfType(pkg.getDeployables(), containers, null, dictionary);
        // Unlike the other entry points this one fails on an empty result, e.g. a package whose
        // deployables fit none of the environment's containers.
        if (validDeployeds.isEmpty()) {
            throw new Checks.IncorrectArgumentException("Could not generate any deployeds for " + pkg.getId() + " and " + env.getId());
        }
        return createValidDeployedMap(validDeployeds, newArrayList());
    }

    /**
     * No empty check here, so if nothing can be generated the caller gets an empty map rather than
     * an exception.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateSelectedDeployeds(List<ConfigurationItem> deployableCis, Environment env) {
        Set<Container> containers = env.getMembers();
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(env.getDictionaries());

        // Lists.transform is a lazy view, so the instanceof check runs only when
        // generateDeployedsOfType iterates the list; a non-deployable entry makes
        // Checks.checkArgument fail when the loop reaches it.
        List<Deployable> deployables = Lists.transform(deployableCis, new Function<ConfigurationItem, Deployable>() {
            @Override
            public Deployable apply(ConfigurationItem from) {
                Checks.checkArgument(from instanceof Deployable, "The entity %s is not a deployable", from.getId());
                return (Deployable) from;
            }
        });
        return createValidDeployedMap(generateDeployedsOfType(deployables, containers, null, dictionary), newArrayList());
    }

    /**
     * Handles one deployable/container pair as a manual action. With a deployedType, nothing is
     * created unless the type calculator allows that type for the pair, so the map can come back
     * empty; with a null type the generator's createMostSpecificDeployed is used.
     */
    public ListMultimap<Boolean, ConfigurationItem> createSelectedDeployed(Deployable deployable, Container container, Type deployedType, Environment env) {
        logger.debug("Creating deployed for [{}] and [{}]", deployable, container);
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(env.getDictionaries());
        return createValidDeployedMap(generateDeployedsOfType(newArrayList(deployable), newArrayList(container), deployedType, dictionary, true), newArrayList());
    }

    /**
     * Matches each existing deployed to the new package's deployables by type and name.
     * Deployables in the new package that match no existing deployed are not turned into deployeds
     * here.
     */
    public ListMultimap<Boolean, ConfigurationItem> generateUpgradedDeployeds(Version newPackage, DeployedApplication deployment) {
        Environment environment = deployment.getEnvironment();
        ConsolidatedDictionary dictionary = ConsolidatedDictionary.create(environment.getDictionaries());
        List<Deployed> upgradeDeployeds = newArrayList();
        List<Deployed> oldDeployeds = newArrayList();

        for (final Deployed deployed : deployment.getDeployeds()) {
            // Collections2.filter returns a live view, so each size() call below re-runs isSimilar
            // over all the package's deployables.
            Collection<Deployable> filtered = Collections2.filter(newPackage.getDeployables(), new Predicate<Deployable>() {
                @Override
                public boolean apply(Deployable input) {
                    return isSimilar(input, deployed.getDeployable());
                }
            });
            // No match: the old deployable is kept and the regenerated deployed goes under false.
            // Exactly one match, e.g. an existing deployed of type X named "app" against one new
            // deployable of type X named "app": it is upgraded and goes under true. Two or more
            // matches: the whole upgrade is rejected.
            if (filtered.size() == 0) {
                oldDeployeds.add(deployedGenerator.generateUpgradedDeployed(deployed.getDeployable(), deployed, dictionary));
            }
            else if (filtered.size() == 1) {
                upgradeDeployeds.add(deployedGenerator.generateUpgradedDeployed(filtered.iterator().next(), deployed, dictionary));
            } else {
                throw new IllegalArgumentException(String.format("More than 1 applicable deployable found in new package for %s, will not fly.", deployed));
            }
        }

        return createValidDeployedMap(upgradeDeployeds, oldDeployeds);
    }

    /**
     * ArrayListMultimap keeps insertion order and duplicates; an empty list adds nothing for its
     * key, so get on that key yields an empty list.
     */
    private ListMultimap<Boolean, ConfigurationItem> createValidDeployedMap(List<Deployed> validDeployeds, List<Deployed> invalidDeployeds) {
        ListMultimap<Boolean, ConfigurationItem> deployedsMap = ArrayListMultimap.create();
        deployedsMap.putAll(true, validDeployeds);
        deployedsMap.putAll(false, invalidDeployeds);

        return deployedsMap;
    }

    /**
     * Only type and name count, so a changed deployable with the same type and name still counts
     * as the same item for upgrading.
     */
    private boolean isSimilar(Deployable newDeployable, Deployable deployable) {
        return newDeployable.getType().equals(deployable.getType()) &&
                newDeployable.getName().equals(deployable.getName());
    }

    private List<Deployed> generateDeployedsOfType(Collection<Deployable> deployables, Collection<Container> containers, Type deployedType, ConsolidatedDictionary dictionary) {
        return generateDeployedsOfType(deployables, containers, deployedType, dictionary, false);
    }

    /**
     * The loop is deployable-major, so 2 deployables and 3 containers give up to 6 deployeds,
     * grouped by deployable. With an explicit deployedType, manualAction has no effect and
     * generateDeployed is called only for allowed pairs. Without one, a null from the generator
     * means no fitting deployed exists, and that pair is skipped.
     */
    private List<Deployed> generateDeployedsOfType(Collection<Deployable> deployables, Collection<Container> containers, Type deployedType, ConsolidatedDictionary dictionary, boolean manualAction) {
        List<Deployed> deployeds = newArrayList();
        for (Deployable deployable : deployables) {
            for (Container container : containers) {
                if (deployedType != null) {
                    if (typeCalculator.findDeployedTypesForDeployableAndContainerTypes(deployable.getType(), container.getType()).contains(deployedType)) {
                        deployeds.add(deployedGenerator.generateDeployed(deployable, container, deployedType, dictionary));
                    }
                } else {
                    Deployed deployed;
                    if (manualAction) {
                        logger.debug("Creating manual deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.createMostSpecificDeployed(deployable, container, dictionary);
                    } else {
                        logger.debug("Creating automatic deployed for [{}] and [{}]", deployable, container);
                        deployed = deployedGenerator.generateMostSpecificDeployed(deployable, container, dictionary);
                    }
                    if (deployed != null)
                        deployeds.add(deployed);

                }
            }
        }
        return deployeds;
    }
}
