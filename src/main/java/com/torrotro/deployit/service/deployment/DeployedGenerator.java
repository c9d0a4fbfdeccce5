/*
 * Builds deployed configuration items that bind a deployable to a container, either fresh or as an
 * upgrade of an existing deployed. For a fresh one, TypeCalculator supplies the most specific
 * deployed type and the tag rule may veto it. generateDeployed then instantiates that type and
 * copies each property from the deployable through the ConsolidatedDictionary, taking it straight
 * from the dictionary when the deployable has no value, before filling the file placeholders map.
 * An upgrade keeps the existing deployed's type and id and re-derives only the properties that
 * still mirrored the old deployable. Values bound for CI-kind properties are turned from ids into
 * items through RepositoryService.
 */
package com.torrotro.deployit.service.deployment;

import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.LIST_OF_STRING;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_CI;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.SET_OF_STRING;
import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.STRING;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.DictionaryValueException;
import com.torrotro.deployit.service.replacement.MustachePlaceholderScanner;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeployedGenerator {

	private static final Logger logger = LoggerFactory.getLogger(DeployedGenerator.class);

	private RepositoryService repository;
	private TypeCalculator calculator;

	@Autowired
	public DeployedGenerator(RepositoryService repository, TypeCalculator calculator) {
		this.calculator = calculator;
		this.repository = repository;
	}

	/**
	 * Variant for an explicit user request: the tag check is skipped, so only a missing deployed
	 * type yields null.
	 */
	public Deployed<?, ?> createMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
		return generateMostSpecificDeployed(deployable, container, dictionary, true);
	}

	public Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary) {
		return generateMostSpecificDeployed(deployable, container, dictionary, false);
	}

	private Deployed<?, ?> generateMostSpecificDeployed(Deployable deployable, Container container, ConsolidatedDictionary dictionary, boolean manualAction) {
		Type deployedType = calculator.findMostSpecificDeployedTypeForDeployableAndContainerTypes(deployable.getType(), container.getType());
		// Null is returned when no deployed type fits the deployable and container types, or when
		// an automatic generation fails the tag rule.
		if (deployedType != null && (manualAction || dontUseTagsOrTagsMatch(deployable, container))) {
			return generateDeployed(deployable, container, deployedType, dictionary);
		} else {
			return null;
		}
	}

	/**
	 * Tags match when both sides have none or when they share at least one, and a null tag set
	 * counts as empty. For example, deployable {web} with container {} gives false, while {web,
	 * db} with {db} gives true.
	 */
	private boolean dontUseTagsOrTagsMatch(Deployable deployable, Container container) {
		Set<String> deployableTags = emptySetIfNull(deployable.getTags());
		Set<String> containerTags = emptySetIfNull(container.getTags());
		logger.debug("Using tags: deployable [{}] and container [{}]", deployableTags, containerTags);
		return (deployableTags.isEmpty() && containerTags.isEmpty()) || !Sets.intersection(deployableTags, containerTags).isEmpty();
	}

	private Set<String> emptySetIfNull(Set<String> tags) {
		if (tags == null) {
			return Sets.newHashSet();
		} else {
			return tags;
		}
	}

	/**
	 * setPropertyPlaceholders skips the placeholders property and leaves it to
	 * setFilePlaceholders, so the two steps never write the same property.
	 */
	public Deployed<?, ?> generateDeployed(Deployable deployable, Container container, Type deployedType, ConsolidatedDictionary dictionary) {
		Deployed<Deployable, Container> deployed = basicDeployed(deployable, container, deployedType);
		setPropertyPlaceholders(deployed, deployable, dictionary);
		setFilePlaceholders(deployed, deployable, dictionary);
		return deployed;
	}

	@SuppressWarnings("unchecked")
	private Deployed<Deployable, Container> basicDeployed(Deployable deployable, Container container, Type deployedType) {
		Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployedType);
		Deployed<Deployable, Container> deployed = (Deployed<Deployable, Container>) deployedDesc.newInstance();
		deployed.setDeployable(deployable);
		deployed.setContainer(container);
		IdGenerator.generateId(deployed);
		return deployed;
	}

	private void setPropertyPlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
		Descriptor deployedDesc = deployed.getType().getDescriptor();
		Descriptor deployableDesc = deployable.getType().getDescriptor();
		for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
			String name = deployedPropDesc.getName();
			if (name.equals("placeholders")) {
				continue;
			}
			PropertyDescriptor deployablePropDesc = deployableDesc.getPropertyDescriptor(name);
			// A property the deployable type lacks can only be filled from the dictionary, keyed
			// by the deployed property's fully qualified name.
			if (deployablePropDesc == null) {
				setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
				continue;
			}
			Object deployablePropertyValue = deployablePropDesc.get(deployable);
			// isNullOrEmpty runs outside the try below, so an unsupported property kind aborts the
			// whole generation instead of leaving one property empty.
			if (isNullOrEmpty(deployablePropertyValue, deployablePropDesc)) {
				setDeployedFromDictionary(deployed, dictionary, deployedPropDesc, deployablePropDesc);
				continue;
			}
			try {
				// Resolution replaces dictionary placeholders in the deployable's value. An
				// encrypted result headed for a non-password property is rejected with a
				// DictionaryValueException, which the first catch turns into an unset property.
				Object deployedPropertyValue = dictionary.resolve(deployablePropertyValue, deployablePropDesc);
				checkWhetherValueIsSecureAndPropertyIsPassword(deployedPropertyValue, deployedPropDesc, deployablePropertyValue);
				deployedPropertyValue = convertIfNeeded(deployedPropertyValue, deployablePropDesc, deployedPropDesc);
				deployedPropDesc.set(deployed, deployedPropertyValue);
			} catch (DictionaryValueException exc) {
				logger.info("Could not resolve dictionary keys for property " + deployablePropDesc + " on " + deployed + ". Property will be left empty.");
				logger.trace("Exception was", exc);
			} catch (RuntimeException exc) {
				// Any RuntimeException from conversion or the setter also leaves only this
				// property unset and lets the loop continue.
				logger.warn("Could not convert (resolved) value to correct type for property " + deployablePropDesc + " on " + deployed + ". Property will be left empty.");
				logger.trace("Exception was", exc);
			}
		}
	}

	private void checkWhetherValueIsSecureAndPropertyIsPassword(Object value, PropertyDescriptor deployedDesc, Object deployablePropertyValue) throws DictionaryValueException {
		if (value instanceof EncryptedStringValue && !deployedDesc.isPassword()) {
			logger.warn("The deployable value [{}] resolved to an encrypted value, but property [{}] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
			throw new DictionaryValueException("The deployable value [%s] resolved to an encrypted value, but property [%s] is not a password field.", deployablePropertyValue, deployedDesc.getFqn());
		}
	}

	/**
	 * Scalar kinds and CI count as empty when their string form is empty; collection and map kinds
	 * count as empty when they hold no entries. Any other kind throws IllegalArgumentException.
	 */
	private boolean isNullOrEmpty(Object value, PropertyDescriptor deployablePropDesc) {
		if (value == null) {
			return true;
		}
		switch (deployablePropDesc.getKind()) {
			case BOOLEAN:
			case INTEGER:
			case STRING:
			case ENUM:
			case CI:
				return Strings.isNullOrEmpty(value.toString());
			case SET_OF_STRING:
			case SET_OF_CI:
			case LIST_OF_STRING:
			case LIST_OF_CI:
				return ((Collection<?>)value).isEmpty();
			case MAP_STRING_STRING:
				return ((Map<?, ?>)value).isEmpty();
			default:
				throw new IllegalArgumentException("Unsupported property kind: " + deployablePropDesc.getKind() + " for property: " + deployablePropDesc.getFqn());
		}
	}

	private void setDeployedFromDictionary(Deployed<Deployable, Container> deployed, ConsolidatedDictionary dictionary, PropertyDescriptor deployedPropDesc, PropertyDescriptor deployablePropDesc) {
		// Nothing is set when the dictionary lacks the key, so the property keeps whatever the new
		// instance held. deployablePropDesc may be null here, and convertIfNeeded then treats it
		// as matching any kind, so a dictionary string for a CI-kind deployed property is read
		// from the repository as an item id.
		if (dictionary.containsKey(deployedPropDesc.getFqn())) {
			Object value = dictionary.get(deployedPropDesc.getFqn());
			value = convertIfNeeded(value, deployablePropDesc, deployedPropDesc);
			deployedPropDesc.set(deployed, value);
		}
	}

	private void setFilePlaceholders(Deployed<Deployable, Container> deployed, Deployable deployable, ConsolidatedDictionary dictionary) {
		Descriptor deployedDesc = DescriptorRegistry.getDescriptor(deployed.getType());
		Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployable.getType());
		// Only deployed types declaring a placeholders property get one, and the deployable type
		// is then expected to declare a placeholders set as well.
		PropertyDescriptor deployedPlaceholdersDesc = deployedDesc.getPropertyDescriptor("placeholders");
		if (deployedPlaceholdersDesc != null) {
			PropertyDescriptor deployablePlaceholdersDesc = deployableDesc.getPropertyDescriptor("placeholders");
			@SuppressWarnings("unchecked") Set<String> placeholders = (Set<String>) deployablePlaceholdersDesc.get(deployable);
			// An empty map stands in for previous values, so each placeholder gets either its
			// dictionary value or an empty string.
			deployedPlaceholdersDesc.set(deployed, resolveFilePlaceholders(Maps.<String, String>newHashMap(), placeholders, dictionary));
		}
	}

	public Deployed<?, ?> generateUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
		Deployed<?, ?> upgradedDeployed = createUpgradedDeployed(newDeployable, existingDeployed);
		setUpgradedPropertyPlaceholders(upgradedDeployed, newDeployable, existingDeployed, dictionary);
		setUpgradedFilePlaceholders(upgradedDeployed, newDeployable, existingDeployed, dictionary);
		return upgradedDeployed;
	}

	private Deployed<?, ?> createUpgradedDeployed(Deployable newDeployable, Deployed<?, ?> existingDeployed) {
		Descriptor deployedDesc = DescriptorRegistry.getDescriptor(existingDeployed.getType());
		Type deployableType = deployedDesc.getDeployableType();
		Type newDeployableType = newDeployable.getType();
		// The new deployable must be of the deployable type declared by the existing deployed's
		// descriptor, or of a registered subtype of it.
		Checks.checkArgument(
				deployableType.equals(newDeployableType) || DescriptorRegistry.getSubtypes(deployableType).contains(newDeployableType),
				"The new Deployable type %s should be assignable to %s", newDeployableType, deployableType);
		@SuppressWarnings("unchecked")
		Deployed<Deployable, Container> upgradedDeployed = (Deployed<Deployable, Container>) deployedDesc.newInstance();
		upgradedDeployed.setDeployable(newDeployable);
		upgradedDeployed.setId(existingDeployed.getId());
		return upgradedDeployed;
	}

	private void setUpgradedPropertyPlaceholders(Deployed<?, ?> upgradedDeployed, Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
		Descriptor deployedDesc = existingDeployed.getType().getDescriptor();
		// Property descriptors come from the declared deployable type, not from the new
		// deployable's possibly more specific type.
		Descriptor deployableDesc = deployedDesc.getDeployableType().getDescriptor();
		for (PropertyDescriptor deployedPropDesc : deployedDesc.getPropertyDescriptors()) {
			String name = deployedPropDesc.getName();
			// deployable was already set on creation, and placeholders are handled by
			// setUpgradedFilePlaceholders.
			if (name.equals("placeholders") || name.equals("deployable")) {
				continue;
			}
			Object oldDeployedValue = deployedPropDesc.get(existingDeployed);
			// By default every property keeps its value from the existing deployed.
			Object valueToSet = oldDeployedValue;
			PropertyDescriptor deployablePropDesc = deployableDesc.getPropertyDescriptor(name);
			if (deployablePropDesc != null) {
				Object oldDeployableValue = deployablePropDesc.get(existingDeployed.getDeployable());
				String oldDeployedValueAsString = oldDeployedValue != null ? oldDeployedValue.toString() : null;
				// A property follows the new deployable only when the old deployable had a value
				// and either the old deployed value had the same string form, so it still mirrored
				// the deployable, or the old deployable value contained mustache placeholders. For
				// example, old deployable port 8080, old deployed 8080 and new deployable 9090
				// give 9090, while an old deployed 8081 is kept.
				if (oldDeployableValue != null && (oldDeployableValue.toString().equals(oldDeployedValueAsString) || MustachePlaceholderScanner.hasPlaceholders(oldDeployableValue.toString()))) {
					valueToSet = deployablePropDesc.get(newDeployable);
					try {
						valueToSet = dictionary.resolve(valueToSet, deployablePropDesc);
						valueToSet = convertIfNeeded(valueToSet, deployablePropDesc, deployedPropDesc);
					} catch (DictionaryValueException exc) {
						// An unresolvable value falls back to the old deployed value rather than
						// leaving the property empty.
						valueToSet = oldDeployedValue;
						logger.info("Could not resolve dictionary keys for property " + deployedPropDesc + " of " + upgradedDeployed + ". Property will be set to old value.");
						logger.trace("Exception was: ", exc);
					}
				}
			}
			try {
				// A failing setter leaves this property unset on the upgraded item, and the loop
				// moves on to the next property.
				deployedPropDesc.set(upgradedDeployed, valueToSet);
			} catch (RuntimeException exc) {
				logger.error("Could not convert (resolved) value to correct type for property " + deployedPropDesc + " of " + upgradedDeployed + ". Property will be left empty.", exc);
			}
		}
	}

	/**
	 * Null passes through unchanged. A string becomes a CI, and a string set or list becomes a CI
	 * set or list, by reading each id from the repository; the set is a HashSet, so order is not
	 * kept. Otherwise a STRING target or any StringValue is flattened with toString, and other
	 * values are returned as they are.
	 */
	private Object convertIfNeeded(Object valueToSet, PropertyDescriptor deployablePropDesc, PropertyDescriptor deployedPropDesc) {
		if (valueToSet == null) {
			return valueToSet;
		}
		// optionalKind lets a null deployable descriptor match any kind, which is how
		// dictionary-only values reach these conversions.
		if (optionalKind(deployablePropDesc, STRING) && deployedPropDesc.getKind() == CI) {
			return repository.read(valueToSet.toString());
		} else if (optionalKind(deployablePropDesc, SET_OF_STRING) && deployedPropDesc.getKind() == SET_OF_CI) {
			return Sets.newHashSet(getCollectionOfCis(valueToSet));
		} else if (optionalKind(deployablePropDesc, LIST_OF_STRING) && deployedPropDesc.getKind() == LIST_OF_CI) {
			return Lists.newArrayList(getCollectionOfCis(valueToSet));
		} else if (deployedPropDesc.getKind() == STRING) {
			// Encrypted values are still written here in their toString form, with only a warning.
			if (valueToSet instanceof EncryptedStringValue && !deployedPropDesc.isPassword()) {
				logger.warn("Going to write a Encrypted value as plaintext in [{}], as it is not a password field.", deployedPropDesc);
			}
			return valueToSet.toString();
		} else if (valueToSet instanceof StringValue) {
			return valueToSet.toString();
		} else {
			return valueToSet;
		}
	}

	private boolean optionalKind(PropertyDescriptor deployablePropDesc, PropertyKind kind) {
		return (deployablePropDesc == null) || (deployablePropDesc.getKind() == kind);
	}

	@SuppressWarnings("unchecked")
	private Collection<ConfigurationItem> getCollectionOfCis(Object valueToSet) {
		Collection<ConfigurationItem> cis = Lists.newArrayList();
		// Every element must be a String id; each is read from the repository in iteration order.
		for (String s : (Collection<String>) valueToSet) {
			cis.add(repository.read(s));
		}
		return cis;
	}

	private void setUpgradedFilePlaceholders(Deployed<?, ?> upgradedDeployed, Deployable newDeployable, Deployed<?, ?> existingDeployed, ConsolidatedDictionary dictionary) {
		Descriptor deployedDesc = DescriptorRegistry.getDescriptor(upgradedDeployed.getType());
		Descriptor deployableDesc = DescriptorRegistry.getDescriptor(newDeployable.getType());
		PropertyDescriptor deployedPlaceholdersDesc = deployedDesc.getPropertyDescriptor("placeholders");
		if (deployedPlaceholdersDesc != null) {
			@SuppressWarnings("unchecked") Map<String, String> existingDeployedPlaceholders = (Map<String, String>) deployedPlaceholdersDesc.get(existingDeployed);
			@SuppressWarnings("unchecked") Set<String> newDeployablePlaceholders = (Set<String>) deployableDesc.getPropertyDescriptor("placeholders").get(newDeployable);
			deployedPlaceholdersDesc.set(upgradedDeployed, resolveFilePlaceholders(existingDeployedPlaceholders, newDeployablePlaceholders, dictionary));
		}
	}

	/**
	 * Each deployable placeholder takes, in order of preference, its dictionary value, its value
	 * in the existing map, or an empty string. Keys in the existing map that the deployable no
	 * longer lists are dropped. For example, placeholders {A, B, C} with dictionary A=1 and
	 * existing B=2 give {A=1, B=2, C=}.
	 */
	private MapStringStringView resolveFilePlaceholders(Map<String, String> existingDeployedPlaceholders, Set<String> deployableFilePlaceholders, ConsolidatedDictionary dictionary) {
		MapStringStringView newDeployedPlaceholders = new MapStringStringView();
		for (String deployableFilePlaceholder : deployableFilePlaceholders) {
			StringValue placeholderValue = dictionary.resolveScannedPlaceholder(deployableFilePlaceholder);
			if (placeholderValue == null) {
				if (existingDeployedPlaceholders.containsKey(deployableFilePlaceholder)) {
					placeholderValue = new StringValue(existingDeployedPlaceholders.get(deployableFilePlaceholder));
				} else {
					placeholderValue = new StringValue("");
				}
			}
			newDeployedPlaceholders.put(deployableFilePlaceholder, placeholderValue);
		}
		return newDeployedPlaceholders;
	}
}
