/*
 * Builds the metadata of one configuration item class once, in its package-private constructor,
 * and then serves it read-only. The constructor walks the class hierarchy with Guava's TypeToken.
 * It records the CI superclasses and interfaces and collects @Property fields from the topmost
 * class down, with their generic types resolved against the concrete class. It also gathers the
 * public @ControlTask methods and, for Deployed subtypes, resolves the deployable and container
 * type arguments. Later queries only read these lists, except newInstance, which creates an object
 * and applies each property's default.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ControlTask;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A configuration item type, read from its class: @Metadata, the @Property fields of the class and its superclasses
 * and the @ControlTask methods.
 */
public class Descriptor {

    private final Class<? extends ConfigurationItem> clazz;
    private final Type type;
    private final Metadata metadata;
    /**
     * Nearest superclass first; the class itself is never included.
     */
    private final List<Type> superClasses = Lists.newArrayList();
    private final List<Type> interfaces = Lists.newArrayList();
    private final List<PropertyDescriptor> propertyDescriptors = Lists.newArrayList();
    private final List<MethodDescriptor> controlTasks = Lists.newArrayList();
    private Type deployableType;
    private Type containerType;

    Descriptor(Class<? extends ConfigurationItem> clazz) {
        this.clazz = clazz;
        this.type = Type.valueOf(clazz);
        this.metadata = clazz.getAnnotation(Metadata.class);
        TypeToken<?> token = TypeToken.of(clazz);
        List<Class<?>> hierarchy = Lists.newArrayList();
        // Guava lists the class first and then its superclasses, so inserting at the front puts
        // the topmost CI class first in hierarchy, while superClasses keeps the nearest-first
        // order.
        for (Class<?> c : token.getTypes().classes().rawTypes()) {
            // This filter drops Object and any base class that is not a configuration item.
            if (ConfigurationItem.class.isAssignableFrom(c)) {
                hierarchy.add(0, c);
                if (c != clazz) {
                    superClasses.add(Type.valueOf(c));
                }
            }
        }
        for (Class<?> c : token.getTypes().interfaces().rawTypes()) {
            // The c != clazz test only matters when clazz is itself an interface.
            if (ConfigurationItem.class.isAssignableFrom(c) && c != clazz) {
                interfaces.add(Type.valueOf(c));
            }
        }
        // superclass properties come first
        for (Class<?> c : hierarchy) {
            // Within one class the JVM gives no guaranteed field order.
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Property.class)) {
                    // Resolving against the concrete class turns a type variable declared in a
                    // generic superclass into the argument the subclass binds, so
                    // PropertyDescriptor can classify it.
                    propertyDescriptors.add(new PropertyDescriptor(this, field, token.resolveType(field.getGenericType()).getType()));
                }
            }
        }
        // getMethods returns only public methods, inherited ones included, so superclass control
        // tasks are found and non-public annotated methods are not.
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(ControlTask.class)) {
                controlTasks.add(new MethodDescriptor(this, method));
            }
        }
        if (Deployed.class.isAssignableFrom(clazz)) {
            // Deployed's type parameters 0 and 1, resolved as clazz binds them: a class extending
            // a Deployed of D and C yields the Types of D and C.
            deployableType = Type.valueOf(token.resolveType(Deployed.class.getTypeParameters()[0]).getRawType());
            containerType = Type.valueOf(token.resolveType(Deployed.class.getTypeParameters()[1]).getRawType());
        }
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        // Without @Metadata the description is empty and the root is NESTED.
        return metadata == null ? "" : metadata.description();
    }

    public ConfigurationItemRoot getRoot() {
        return metadata == null ? ConfigurationItemRoot.NESTED : metadata.root();
    }

    /** Marked virtual, or not instantiable. */
    public boolean isVirtual() {
        // Interfaces count as abstract, so interface types are virtual too.
        return (metadata != null && metadata.virtual()) || Modifier.isAbstract(clazz.getModifiers());
    }

    /** The CI superclasses, nearest first. */
    public Collection<Type> getSuperClasses() {
        return Collections.unmodifiableList(superClasses);
    }

    /** All CI interfaces the class implements. */
    public Collection<Type> getInterfaces() {
        return Collections.unmodifiableList(interfaces);
    }

    /** For a Deployed type: the deployable type it is generated from; null otherwise. */
    public Type getDeployableType() {
        return deployableType;
    }

    /** For a Deployed type: the container type it is deployed to; null otherwise. */
    public Type getContainerType() {
        return containerType;
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableList(propertyDescriptors);
    }

    /** Null when the type has no such property. */
    public PropertyDescriptor getPropertyDescriptor(String name) {
        for (PropertyDescriptor pd : propertyDescriptors) {
            // First match wins; because superclass properties come first, a name declared again
            // lower down resolves to the superclass's field.
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        return null;
    }

    public Collection<MethodDescriptor> getControlTasks() {
        return Collections.unmodifiableList(controlTasks);
    }

    public boolean isAssignableTo(Class<?> clazz) {
        return clazz.isAssignableFrom(this.clazz);
    }

    public boolean isAssignableTo(Type type) {
        // Uses only the lists built in the constructor, so no registry lookup is needed; the type
        // itself counts as assignable.
        return this.type.equals(type) || superClasses.contains(type) || interfaces.contains(type);
    }

    /** A new instance with the properties' default values set. */
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance() {
        try {
            // Needs an accessible no-argument constructor, or one of the exceptions below is
            // raised.
            T ci = (T) clazz.newInstance();
            for (PropertyDescriptor pd : propertyDescriptors) {
                // Properties without a declared default keep what the constructor set; a non-null
                // default goes through set, which converts it, for example list text into a set.
                if (pd.getDefaultValue() != null) {
                    pd.set(ci, pd.getDefaultValue());
                }
            }
            return ci;
        } catch (InstantiationException e) {
            throw new IllegalStateException("Cannot instantiate type " + type, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot instantiate type " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
