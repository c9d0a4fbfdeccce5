/*
 * Makes a shallow copy of a configuration item: a new instance of the same type, with the same id,
 * filled property by property through the type's descriptor. Scalars and single CI references are
 * copied by reference. Each collection property gets a new container holding the same elements, so
 * adding or removing elements in the clone leaves the original unchanged, while the element
 * objects stay shared. String views are rebuilt around a copy of their wrapped StringValue
 * collection, so the clone keeps the view type. Kinds not listed in the switch are left as the new
 * instance has them.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationItemCloner {

    public static <T extends ConfigurationItem> T cloneShallow(T configurationItem) {

        Descriptor descriptor = configurationItem.getType().getDescriptor();
        // The unchecked cast relies on the descriptor creating an instance of the item's own
        // runtime type.
        T newInstance = (T) descriptor.newInstance();
        newInstance.setId(configurationItem.getId());

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            switch (pd.getKind()) {
                case BOOLEAN:
                case INTEGER:
                case STRING:
                case ENUM:
                    // These kinds hold immutable values such as Boolean, Integer, String or an
                    // enum constant, so sharing the reference is enough.
                    pd.set(newInstance, pd.get(configurationItem));
                    break;
                case CI:
                    // The clone points at the same referenced CI object; that CI is not cloned.
                    pd.set(newInstance, pd.get(configurationItem));
                    break;
                case SET_OF_STRING:
                    Set<String> set = (Set<String>) pd.get(configurationItem);
                    if (set instanceof SetOfStringView) {
                        Set<StringValue> wrapped = ((SetOfStringView)set).getWrapped();
                        // Copies the wrapped StringValue set rather than the view, so the clone
                        // gets its own view over its own set.
                        pd.set(newInstance, new SetOfStringView(Sets.newHashSet(wrapped)));
                    } else {
                        pd.set(newInstance, Sets.newHashSet(set));
                    }
                    break;

                case SET_OF_CI:
                    pd.set(newInstance, Sets.newHashSet((Set<?>) pd.get(configurationItem)));
                    break;
                case LIST_OF_STRING:
                    List<String> list = (List<String>) pd.get(configurationItem);

                    if (list instanceof ListOfStringView) {
                        List<StringValue> wrapped = ((ListOfStringView)list).getWrapped();
                        pd.set(newInstance, new ListOfStringView(Lists.newArrayList(wrapped)));
                    } else {
                        pd.set(newInstance, Lists.newArrayList(list));
                    }
                    break;

                case LIST_OF_CI:
                    // Example: the original holds list [a, b] and the clone gets a new list [a,
                    // b]; removing b from the clone leaves the original at [a, b].
                    pd.set(newInstance, Lists.newArrayList((List<?>) pd.get(configurationItem)));
                    break;
                case MAP_STRING_STRING:
                    Map<String,String> map = (Map<String, String>) pd.get(configurationItem);

                    if (map instanceof  MapStringStringView) {
                        Map<String, StringValue> wrapped = ((MapStringStringView)map).getWrapped();
                        // Copies the wrapped map of StringValue entries and wraps it again, as in
                        // the set and list cases.
                        pd.set(newInstance, new MapStringStringView(Maps.newHashMap(wrapped)));
                    } else {
                        pd.set(newInstance, Maps.newHashMap(map));
                    }
                    break;

            }
        }
        return newInstance;
    }
}
