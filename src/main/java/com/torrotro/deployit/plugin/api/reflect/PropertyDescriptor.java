/*
 * Wraps one @Property field. The constructor sorts the field's resolved type into a PropertyKind
 * and, for CI kinds, keeps the referenced class; the getters expose the annotation's settings. get
 * and set work on the field through reflection. set sends every value through convert, which turns
 * text, ids and other collection types into what the field holds and falls back to getDefaultValue
 * for missing or blank input. References given as ids become stub instances built through
 * DescriptorRegistry, so the referenced type must be registered first.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;

import static com.torrotro.deployit.plugin.api.reflect.PropertyKind.*;

/**
 * A property of a configuration item type: a field annotated with @Property.
 */
public class PropertyDescriptor {

    private final Descriptor owner;
    private final Field field;
    private final Property property;
    private final PropertyKind kind;
    /**
     * The CI class for CI, SET_OF_CI and LIST_OF_CI; null for every other kind.
     */
    private final Class<?> referencedClass;

    PropertyDescriptor(Descriptor owner, Field field, java.lang.reflect.Type resolvedType) {
        this.owner = owner;
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        // Lets get and set reach private fields.
        field.setAccessible(true);
        Class<?> raw = TypeToken.of(resolvedType).getRawType();
        // The first type argument, or Object for a raw type, so a raw List counts as a list of
        // strings; for a Map it is the key type, which the MAP kind ignores.
        Class<?> element = resolvedType instanceof ParameterizedType
                ? TypeToken.of(((ParameterizedType) resolvedType).getActualTypeArguments()[0]).getRawType() : Object.class;
        boolean ciElement = ConfigurationItem.class.isAssignableFrom(element);
        // Order matters: a field typed List<Host>, with Host a CI class, passes the earlier tests
        // and lands on LIST_OF_CI with Host as referencedClass.
        if (raw == boolean.class || raw == Boolean.class) {
            kind = BOOLEAN;
        } else if (raw == int.class || raw == Integer.class) {
            kind = INTEGER;
        } else if (raw == String.class) {
            kind = STRING;
        } else if (raw.isEnum()) {
            kind = ENUM;
        } else if (ConfigurationItem.class.isAssignableFrom(raw)) {
            kind = CI;
        } else if (Set.class.isAssignableFrom(raw)) {
            kind = ciElement ? SET_OF_CI : SET_OF_STRING;
        } else if (List.class.isAssignableFrom(raw)) {
            kind = ciElement ? LIST_OF_CI : LIST_OF_STRING;
        } else if (Map.class.isAssignableFrom(raw)) {
            // Any Map becomes MAP_STRING_STRING whatever its type arguments.
            kind = MAP_STRING_STRING;
        } else {
            // Types such as long, double or Date end here, so registering such a class fails.
            throw new IllegalArgumentException("Property " + field + " has an unsupported type " + raw);
        }
        // Example: Set<String> gives null, a CI field gives its own class, List<Host> gives Host.
        this.referencedClass = kind == CI ? raw : ciElement ? element : null;
    }

    public String getName() {
        return field.getName();
    }

    /** The type name plus the property name, e.g. "udm.Environment.members". */
    public String getFqn() {
        return owner.getType() + "." + getName();
    }

    public String getLabel() {
        return property.label().length() > 0 ? property.label() : getName();
    }

    public String getDescription() {
        return property.description();
    }

    public String getCategory() {
        return property.category();
    }

    public PropertyKind getKind() {
        return kind;
    }

    /** For CI kinds: the type referred to; null otherwise. */
    public Type getReferencedType() {
        return referencedClass == null ? null : Type.valueOf(referencedClass);
    }

    /** For ENUM: the constant names; null otherwise. */
    public List<String> getEnumValues() {
        if (kind != ENUM) {
            return null;
        }
        List<String> names = Lists.newArrayList();
        // Constant names in declaration order, as convert expects them for Enum.valueOf.
        for (Object constant : field.getType().getEnumConstants()) {
            names.add(((Enum<?>) constant).name());
        }
        return names;
    }

    public boolean isRequired() {
        return property.required();
    }

    public boolean isPassword() {
        return property.password();
    }

    public boolean isHidden() {
        return property.hidden();
    }

    public boolean isAsContainment() {
        return property.asContainment();
    }

    public boolean isTransient() {
        return property.isTransient();
    }

    public boolean isInspectionProperty() {
        return property.inspectionProperty();
    }

    public boolean isRequiredForInspection() {
        return property.requiredForInspection();
    }

    public Property.Size getSize() {
        return property.size();
    }

    /** The declared default converted to the property's kind (a new object on every call); null when there is none. */
    public Object getDefaultValue() {
        String text = property.defaultValue();
        // A blank default means none, and CI kinds never take a default, since ids would need the
        // registry.
        if (text.trim().length() == 0 || kind == CI || kind == SET_OF_CI || kind == LIST_OF_CI) {
            return null;
        }
        if (kind == SET_OF_STRING || kind == LIST_OF_STRING) {
            // Example: "a, b,,c" gives [a, b, c]; it is a list even for a set field, and set later
            // copies it into a set.
            return Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(text));
        }
        if (kind == MAP_STRING_STRING) {
            // Example: "k1:v1, k2:v2" gives {k1=v1, k2=v2}; Guava throws IllegalArgumentException
            // on an entry without ':' or a repeated key.
            return new LinkedHashMap<String, String>(Splitter.on(',').trimResults().omitEmptyStrings().withKeyValueSeparator(":").split(text));
        }
        // The text is non-blank here, so convert never calls back into getDefaultValue and the two
        // cannot loop.
        return convert(text);
    }

    public Object get(ConfigurationItem item) {
        try {
            return field.get(item);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + this, e);
        }
    }

    /**
     * Sets the value, converted to the field: text for BOOLEAN, INTEGER and ENUM (blank counts as no value), ids for
     * CI references, any collection or map into the field's collection type. No value sets the default.
     */
    public void set(ConfigurationItem item, Object value) {
        Object converted = value == null ? getDefaultValue() : convert(value);
        // Field.set rejects null for a primitive, so an int with no value and no default becomes 0
        // and a boolean false.
        if (converted == null && field.getType().isPrimitive()) {
            converted = kind == BOOLEAN ? Boolean.FALSE : Integer.valueOf(0);
        }
        try {
            field.set(item, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + this, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        switch (kind) {
            case BOOLEAN:
                // Boolean.valueOf yields true only for "true" in any case; "yes" gives false.
                return value instanceof Boolean ? value : isBlank(value) ? getDefaultValue() : Boolean.valueOf(value.toString().trim());
            case INTEGER:
                // Non-numeric text throws NumberFormatException.
                return value instanceof Integer ? value : isBlank(value) ? getDefaultValue() : Integer.valueOf(value.toString().trim());
            case ENUM:
                // Names are case-sensitive; an unknown name throws IllegalArgumentException.
                return field.getType().isInstance(value) ? value : isBlank(value) ? getDefaultValue() : Enum.valueOf((Class<Enum>) field.getType(), value.toString().trim());
            case STRING:
                // Any object is accepted and stored as its toString.
                return value.toString();
            case CI:
                return toCi(value);
            case MAP_STRING_STRING:
                // A map the field can already hold is kept as it is; otherwise its entries are
                // copied into a new one.
                return field.getType().isInstance(value) ? value : fill((Map) newInstance(LinkedHashMap.class), (Map) value);
            default:
                // Only the four collection kinds reach here; the value must be a Collection.
                Collection<?> values = (Collection<?>) value;
                boolean ids = false;
                for (Object each : values) {
                    // ids is true if any element of a CI collection is not yet a CI, such as a
                    // plain id string.
                    ids |= referencedClass != null && !(each instanceof ConfigurationItem);
                }
                // Even a collection of the right class is rebuilt when it holds ids, so every id
                // gets turned into a CI.
                if (field.getType().isInstance(value) && !ids) {
                    return value;
                }
                // Set fields get a LinkedHashSet, which keeps the given order, and other fields an
                // ArrayList, unless the field's own class is concrete.
                Collection result = (Collection) newInstance(Set.class.isAssignableFrom(field.getType()) ? LinkedHashSet.class : ArrayList.class);
                for (Object each : values) {
                    // Elements of string collections are added as they are, not converted to
                    // String.
                    result.add(referencedClass != null ? toCi(each) : each);
                }
                return result;
        }
    }

    private static boolean isBlank(Object value) {
        // Uses toString, so non-string values are tested the same way.
        return value.toString().trim().length() == 0;
    }

    /** A CI, or an id that becomes an otherwise empty instance of the referenced type. */
    private Object toCi(Object value) {
        if (value instanceof ConfigurationItem) {
            return value;
        }
        Descriptor descriptor = DescriptorRegistry.getDescriptor(Type.valueOf(referencedClass));
        if (descriptor == null) {
            throw new IllegalArgumentException("Cannot refer to " + value + " from " + this + ": type " + Type.valueOf(referencedClass) + " is not registered");
        }
        // The stub has the type's defaults and only its id set.
        ConfigurationItem ci = descriptor.newInstance();
        ci.setId(value.toString());
        return ci;
    }

    /** The field's own class when it is concrete, else the given default implementation. */
    private Object newInstance(Class<?> defaultImplementation) {
        Class<?> type = field.getType();
        // Example: a List field gets an ArrayList, while a field declared as a concrete TreeSet
        // gets a TreeSet.
        Class<?> toCreate = type.isInterface() || Modifier.isAbstract(type.getModifiers()) ? defaultImplementation : type;
        try {
            return toCreate.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create a " + toCreate + " for " + this, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map fill(Map target, Map source) {
        // When target is a LinkedHashMap, the source's iteration order is kept.
        target.putAll(source);
        return target;
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
