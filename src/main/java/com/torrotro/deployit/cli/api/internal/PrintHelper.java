/*
 * Prints configuration items to standard output as an indented ASCII tree, walking each item's
 * property descriptors from DescriptorRegistry. Nested CI properties are loaded with
 * RepositoryService.read and expanded in place. The instance's seenIds set records every id
 * already printed, so repeats and cycles show as a one-line REFERENCE instead of recursing again.
 * Each public call prints the type line first, then printCiProperties and printValues recurse,
 * passing a growing indent string.
 */
package com.torrotro.deployit.cli.api.internal;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrintHelper {

	/**
	 * Shared by all print calls on one instance, so an id printed once stays a reference for the
	 * rest of that instance's use.
	 */
	private final Set<String> seenIds;

	private PrintHelper() {
		seenIds = Sets.newHashSet();
	}
	/**
	 * Returns a new helper on each call, so every caller starts with an empty seenIds.
	 */
	public static final PrintHelper getInstance() { return new PrintHelper(); }

	public void printCi(ConfigurationItem object, RepositoryService repository) {
		printTopLevelCiWithIndent(object, "", repository);
	}

	public void printCis(Collection<ConfigurationItem> cis, RepositoryService repository) {
		// Marks every top-level id as seen before printing any of them, so an item that refers to
		// another item in the same batch shows it as a reference instead of expanding it twice.
		seenIds.addAll(Collections2.transform(cis, new Function<ConfigurationItem, String>() {
			@Override
			public String apply(ConfigurationItem input) {
				return input.getId();
			}
		}));
		for (ConfigurationItem ci : cis) {
			printTopLevelCiWithIndent(ci, "", repository);
		}
	}

	private void printTopLevelCiWithIndent(ConfigurationItem object, String indent, RepositoryService repository) {
		System.out.println(object.getType());
		printCiProperties(object, indent, repository);
	}

	private void printCiProperties(ConfigurationItem object, String indent, RepositoryService repository) {
		// Recorded before the values are printed so that a property pointing back to this item
		// ends the recursion.
		seenIds.add(object.getId());
		println(indent, "id", object.getId(), false);
		println(indent, "values", null, true);
		// Values sit four spaces deeper than the id line; for example, the top-level indent ""
		// becomes "    ".
		printValues(object, indent+"    ", repository);
	}

	private void printValues(ConfigurationItem object, String indent, RepositoryService repository) {
		Descriptor descriptor = DescriptorRegistry.getDescriptor(object.getType());
		Iterator<PropertyDescriptor> iterator = descriptor.getPropertyDescriptors().iterator();
		while (iterator.hasNext()) {
			PropertyDescriptor pd = iterator.next();
			Object value = pd.get(object);
			if (value == null) continue;
			boolean last = !iterator.hasNext();
			// While more descriptors remain, children get "|   " so this branch's vertical bar
			// continues down past them; after the final descriptor they get "    ".
			String deepIndent = indent + (iterator.hasNext() ? "|   " : "    ");
			switch (pd.getKind()) {
				case BOOLEAN:
				case INTEGER:
				case STRING:
				case ENUM:
					println(indent, pd, value.toString(), last);
					break;
				case SET_OF_STRING:
				case LIST_OF_STRING:
				{
					println(indent, pd, null, last);
					Collection<String> strings = (Collection<String>) value;
					Iterator<String> stringIt = strings.iterator();
					while (stringIt.hasNext()) {
						String string = stringIt.next();
						println(deepIndent, string, null, !stringIt.hasNext());
					}
					break;
				}
				case MAP_STRING_STRING: {
					println(indent, pd, null, last);
					Map<String, String> stringMap = (Map<String, String>) value;
					Iterator<Map.Entry<String, String>> entryIt = stringMap.entrySet().iterator();
					while (entryIt.hasNext()) {
						Map.Entry<String, String> mapEntry = entryIt.next();
						println(deepIndent, mapEntry.getKey(), mapEntry.getValue(), !entryIt.hasNext());
					}
					break;
				}
				case CI: {
					String id = ((ConfigurationItem) value).getId();
					if (!seenIds.contains(id)) {
						// An unseen id is loaded through the repository and expanded under this
						// property, with the item's type printed as the property's value.
						ConfigurationItem nested = repository.read(id);
						println(indent, pd, nested.getType().toString(), last);
						printCiProperties(nested, deepIndent, repository);
					} else {
						println(indent, pd, "REFERENCE => " + id, last);
					}
					break;
				}
				case SET_OF_CI:
				case LIST_OF_CI:
				{
					println(indent, pd, null, last);
					Collection<String> ids = new ArrayList<String>();
					// Only ids are collected here, because printSetOfCis reads each item itself.
					for (ConfigurationItem ci : (Collection<ConfigurationItem>) value) ids.add(ci.getId());
					printSetOfCis(deepIndent, ids, repository);

					break;
				}
				default:
					// Any kind not handled above stops the whole print and reports the property's
					// fully qualified name.
					throw new IllegalArgumentException("Unknown PropertyKind: " + pd.getKind() + " for " + pd.getFqn());
			}
		}
	}

	private void printSetOfCis(String indent, Collection<String> ids, RepositoryService repository) {
		Iterator<String> idIt = ids.iterator();
		while (idIt.hasNext()) {
			String nestedId = idIt.next();
			if (!seenIds.contains(nestedId)) {
				ConfigurationItem nestedCi = repository.read(nestedId);
				println(indent, nestedCi.getType().toString(), null, !idIt.hasNext());
				// Uses the same continuation rule as deepIndent in printValues, decided by whether
				// more ids follow.
				printCiProperties(nestedCi, indent + (idIt.hasNext() ? "|   " : "    "), repository);
			} else {
				println(indent, "REFERENCE => " + nestedId, null, !idIt.hasNext());
			}
		}
	}

	private static String getIndicator(PropertyDescriptor pd) {
		if (pd.isHidden()) {
			return " (hidden)";
		} else {
			return "";
		}
	}

	private static void println(String indent, String key, String value, boolean last) {
		// The last sibling gets "\-- " and the others "+-- "; for example, indent "    ", key
		// "id", value "a/b" with last false prints "    +-- id: a/b". A null value prints only the
		// key.
		System.out.println(indent + (last ? "\\-- " : "+-- ") + key+(value != null ? ": " + value : ""));
	}
	private static void println(String indent, PropertyDescriptor pd, String value, boolean last) {
		// Same layout, keyed by the descriptor name, with " (hidden)" appended after the value for
		// hidden properties.
		System.out.println(indent + (last ? "\\-- " : "+-- ") + pd.getName()+ (value != null ? ": " + value : "") + getIndicator(pd));
	}

}
