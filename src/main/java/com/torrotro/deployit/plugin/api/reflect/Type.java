package com.torrotro.deployit.plugin.api.reflect;

import java.io.Serializable;

/**
 * The name of a configuration item type, e.g. "udm.Environment": the last package segment plus the simple class name.
 */
public final class Type implements Serializable {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(Class<?> clazz) {
        String pkg = clazz.getName().substring(0, Math.max(clazz.getName().lastIndexOf('.'), 0));
        return new Type(pkg.substring(pkg.lastIndexOf('.') + 1) + "." + clazz.getSimpleName());
    }

    public static Type valueOf(String typeName) {
        return new Type(typeName);
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    /** Strict: a type is not its own supertype. */
    public boolean isSuperTypeOf(Type other) {
        return DescriptorRegistry.getSubtypes(this).contains(other);
    }

    /** This type or one of its registered supertypes equals the given type. */
    public boolean instanceOf(Type superType) {
        return equals(superType) || superType.isSuperTypeOf(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
