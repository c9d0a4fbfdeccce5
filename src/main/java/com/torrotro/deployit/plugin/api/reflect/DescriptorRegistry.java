package com.torrotro.deployit.plugin.api.reflect;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/**
 * All known configuration item types, filled by the booter.
 */
public class DescriptorRegistry {

    private static final Map<Type, Descriptor> descriptors = Maps.newLinkedHashMap();
    private static final SetMultimap<Type, Type> subtypes = HashMultimap.create();

    /** Registers the type of the class and records it as a subtype of all its CI superclasses and interfaces. */
    public static synchronized Descriptor register(Class<? extends ConfigurationItem> clazz) {
        Descriptor descriptor = new Descriptor(clazz);
        descriptors.put(descriptor.getType(), descriptor);
        for (Type superType : descriptor.getSuperClasses()) {
            subtypes.put(superType, descriptor.getType());
        }
        for (Type superType : descriptor.getInterfaces()) {
            subtypes.put(superType, descriptor.getType());
        }
        return descriptor;
    }

    public static synchronized boolean exists(Type type) {
        return descriptors.containsKey(type);
    }

    /** Null when the type is unknown. */
    public static synchronized Descriptor getDescriptor(Type type) {
        return descriptors.get(type);
    }

    public static Descriptor getDescriptor(String typeName) {
        return getDescriptor(Type.valueOf(typeName));
    }

    public static synchronized Collection<Descriptor> getDescriptors() {
        return Lists.newArrayList(descriptors.values());
    }

    /** All registered types below the given one, the type itself excluded. */
    public static synchronized Collection<Type> getSubtypes(Type type) {
        return Lists.newArrayList(subtypes.get(type));
    }
}
