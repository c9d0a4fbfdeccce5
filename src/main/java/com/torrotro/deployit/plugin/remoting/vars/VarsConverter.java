package com.torrotro.deployit.plugin.remoting.vars;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.ReflectionsHolder;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the Java objects in the vars to whatever is required by the scripting language.
 */
public abstract class VarsConverter {

    private static final String GENERATED_VARIABLE_PREFIX = "_pv";
    private static final String PROPERTIES_VARIABLE_NAME = "_properties";
    /**
     * Any property name containing '_' is treated as embedded. For example, "server_ssh_port"
     * becomes property "port" of the nested object "<ci>.server.ssh", and "max_size" becomes
     * property "size" of object "<ci>.max".
     */
    private static final char EMBEDDED_OBJECT_SEPARATOR = '_';

    private OverthereConnection connection;

    private Map<String, Object> vars;

    private Class<? extends Annotation> annotationClass;

    /**
     * Keyed by object identity, not equals(), so two distinct CI instances that compare equal
     * still get separate variables, and one instance is converted only once.
     */
    private Map<Object, String> alreadyConvertedCis = Maps.newIdentityHashMap();

    private int nextVarNumber = 1;

    private List<String> lines = Lists.newArrayList();

    /**
     * By default artifact files are copied to the target connection.
     */
    private boolean uploadArtifactData = true;

    /**
     * Creates a new VarsConverter.
     *
     * @param connection
     *            the connection used to upload files referred to by properties on the vars.
     * @param vars
     *            the variables which need to be converted.
     */
    protected VarsConverter(OverthereConnection connection, Map<String, Object> vars) {
        // DerivedProperty is the default marker for methods whose results are exposed as extra CI
        // properties.
        this(connection, vars, DerivedProperty.class);
    }
    
    /**
     * Creates a new VarsConverter.
     *
     * @param connection the connection used to upload files referred to by properties on the vars.
     * @param vars the variables which need to be converted.
     * @param annotationClass the annotation class to use for folding in extends
     */
    protected VarsConverter(OverthereConnection connection, Map<String, Object> vars, Class<? extends Annotation> annotationClass) {
        this.connection = connection;
        this.vars = vars;
        this.annotationClass = annotationClass;
    }

    /**
     * Do the actual conversion of the variables, returns lines of code to be executed in the script.
     */
    public List<String> convert() {
        // Variables are converted in name order, so the generated lines and the numbering of _pv
        // names are stable for the same input.
        for (String var : Sets.newTreeSet(vars.keySet())) {
            convertVariable(var, vars.get(var));
        }
        // The same list is returned on every call, and each call appends to it.
        return lines;
    }
    
    /**
     * Controls whether or not the actual data inside an artifact should be uploaded to the connection. By default,
     * artifact data is uploaded. When turned off, the <code>file</code> property of artifacts is set to null.
     *  
     * @param uploadArtifactData Whether to automatically upload the data for all uploadable {@link Artifact}s.
     */
    public void setUploadArtifactData(boolean uploadArtifactData) {
        this.uploadArtifactData = uploadArtifactData;
    }

    /**
     * Converts one variable by checking what type it is and then using the correct method to create it. References to
     * defined objects are resolved using the same technique.
     *
     * @param name
     *            the name of the variable in the script.
     * @param value
     *            the value of the variable to be converted.
     */
    private void convertVariable(String name, Object value) {
        // The order of the checks matters. The specific wrappers are tested before the toString()
        // fallback, and ConfigurationItem before Collection, so a CI that is also a Collection
        // becomes an object.
        if (value == null) {
            setNullVariable(name);
        } else if (value instanceof Boolean) {
            setBooleanVariable(name, (Boolean) value);
        } else if (value instanceof Integer) {
            setIntegerVariable(name, (Integer) value);
        } else if (value instanceof Long) {
            setLongVariable(name, (Long) value);
        } else if (value instanceof ConfigurationItem) {
            // Registered before conversion so that references back to this top-level CI reuse its
            // script name instead of generating a new _pv variable.
            alreadyConvertedCis.put(value, name);
            appendConfigurationItemVar(name, (ConfigurationItem) value);
        } else if (value instanceof Collection<?>) {
            setCollectionOfStringsVariable(name, (Collection<?>) value);
        } else {
            // Every other type, including String and enums, is written as its toString() text.
            setStringVariable(name, value.toString());
        }
    }

    /**
     * The order matters. The object must exist before embedded objects and properties are assigned
     * into it, and embedded objects must exist before regular properties target "<ci>.<path>".
     * Derived properties are written after regular ones, so a derived name equal to a regular one
     * is assigned last.
     */
    private void appendConfigurationItemVar(String name, ConfigurationItem ci) {
        Descriptor type = DescriptorRegistry.getDescriptor(ci.getType());
        if (type == null) {
            // A CI whose type has no descriptor cannot be converted, so conversion stops here.
            throw new IllegalArgumentException("Variable " + name + " is a ConfigurationItem of an unknown type: " + ci.getType());
        }

        createObject(name);

        appendEmbeddedObjectDefinitions(name, type);

        appendConfigurationItemVarMetaData(name, ci, type);

        appendRegularPropertiesToConfigurationItemVar(name, ci, type);

        appendDerivedPropertiesToConfigurationItemVar(name, ci);

        appendArtifactPropertiesToConfigurationItemVar(name, ci);
    }

    private void appendEmbeddedObjectDefinitions(String ciVarName, Descriptor type) {
        Multimap<String, String> embeddedObjects = getEmbeddedObjects(ciVarName, type);

        createEmbeddedObjects(embeddedObjects);
    }

    /**
     * Maps each embedded object path to its member names. For example, with var "d" and properties
     * "server_host" and "server_ssh_port", this gives "d.server" -> [host] and "d.server.ssh" ->
     * [port]. The second loop then adds "ssh" to "d.server", so the parent also lists its child
     * object; a parent with no properties of its own, and in turn its parents, are added there.
     */
    private Multimap<String, String> getEmbeddedObjects(String ciVarName, Descriptor type) {
        Multimap<String, String> embeddedObjects = ArrayListMultimap.create();

        for (PropertyDescriptor propertyDescriptor : type.getPropertyDescriptors()) {
            if (isEmbeddedObjectProperty(propertyDescriptor)) {
                embeddedObjects.put(ciVarName + "." + getEmbeddedObjectName(propertyDescriptor), getEmbeddedPropertyName(propertyDescriptor));
            }
        }

        List<String> objects = Lists.newArrayList(embeddedObjects.keySet());
        for (int i = 0; i < objects.size(); i++) {
            String embeddedObject = objects.get(i);
            // Keys always contain a '.' because they start with ciVarName + ".". A first-level
            // object's parent is the CI variable itself, which is never a key, so nothing is added
            // for it.
            String parentEmbeddedObject = embeddedObject.substring(0, embeddedObject.lastIndexOf("."));

            if (!parentEmbeddedObject.equals(ciVarName)) {
                String name = embeddedObject.substring(embeddedObject.lastIndexOf(".") + 1);
                if (!embeddedObjects.containsKey(parentEmbeddedObject)) {
                    objects.add(parentEmbeddedObject);
                }
                embeddedObjects.put(parentEmbeddedObject, name);
            }
        }

        return embeddedObjects;
    }

    private void createEmbeddedObjects(Multimap<String, String> embeddedObjects) {
        // In name order, a parent such as "d.server" comes before its child "d.server.ssh".
        for (String embeddedObject : Sets.newTreeSet(embeddedObjects.keySet())) {
            int separatorIndex = embeddedObject.lastIndexOf('.');
            String parentObjectName = embeddedObject.substring(0, separatorIndex);
            String objectName = embeddedObject.substring(separatorIndex + 1);
            createObjectAndSetObjectProperty(parentObjectName, objectName);
            // Each embedded object gets its own _properties list of leaf property names and child
            // object names, so scripts can check for members before reading them.
            setCollectionOfStringsProperty(embeddedObject, PROPERTIES_VARIABLE_NAME, embeddedObjects.get(embeddedObject));
        }
    }

    private boolean isEmbeddedObjectProperty(PropertyDescriptor propertyDescriptor) {
        return getLastIndexOfEmbeddedObjectSeparator(propertyDescriptor) != -1;
    }

    private String getEmbeddedObjectName(PropertyDescriptor propertyDescriptor) {
        // Takes everything before the last separator and turns every '_' into '.'. For example,
        // "a_b_c" gives "a.b".
        return propertyDescriptor.getName().substring(0, getLastIndexOfEmbeddedObjectSeparator(propertyDescriptor)).replace(EMBEDDED_OBJECT_SEPARATOR, '.');
    }

    private String getEmbeddedPropertyName(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.getName().substring(getLastIndexOfEmbeddedObjectSeparator(propertyDescriptor) + 1);
    }

    private int getLastIndexOfEmbeddedObjectSeparator(PropertyDescriptor propertyDescriptor) {
        return propertyDescriptor.getName().lastIndexOf(EMBEDDED_OBJECT_SEPARATOR);
    }

    private void appendConfigurationItemVarMetaData(String name, ConfigurationItem ci, Descriptor type) {
        setStringProperty(name, "id", ci.getId());
        setStringProperty(name, "name", ci.getName());

        // register the properties /including derived properties/ that we have created (scripts can handle variable lookup errors but not property lookup errors)
        SortedSet<String> properties = Sets.newTreeSet();
        properties.add("id");
        properties.add("name");
        for (PropertyDescriptor propertyDescriptor : type.getPropertyDescriptors()) {
            // Only the first segment of an embedded name is listed on the CI, e.g.
            // "server_ssh_port" gives "server". Deeper names are listed in each embedded object's
            // own _properties.
            String propertyName = !isEmbeddedObjectProperty(propertyDescriptor) ? propertyDescriptor.getName() : propertyDescriptor.getName().substring(0, propertyDescriptor.getName().indexOf(EMBEDDED_OBJECT_SEPARATOR));
            properties.add(propertyName);
        }
        Set<Method> methodsWithAnnotation =  ReflectionsHolder.getMethodsAnnotatedWith(annotationClass);
        Descriptor ciDescr = DescriptorRegistry.getDescriptor(ci.getType());
        for (Method method : methodsWithAnnotation) {
            Class<?> cls = method.getDeclaringClass();
            // A derived property is listed for every annotated method whose declaring class this
            // CI's type is assignable to. This uses the same test as
            // appendDerivedPropertiesToConfigurationItemVar, so the list matches what is written.
            if (ciDescr.isAssignableTo(cls)) {
                properties.add(getDerivedPropertyName(method));
            }
        }
        setCollectionOfStringsProperty(name, PROPERTIES_VARIABLE_NAME, properties);
    }

    /**
     * Reads the annotation's value() reflectively, so any annotation class passed to the
     * constructor must declare a String value(). Otherwise a RuntimeException is thrown.
     */
    protected String getDerivedPropertyName(Method method) {
        try {
            Annotation annotation = method.getAnnotation(annotationClass);
            return (String)annotationClass.getMethod("value").invoke(annotation);
        } catch (Exception e) {
            throw new RuntimeException("Cannot get name of @DerivedProperty " + method, e);
        }
    }
    
    private void appendRegularPropertiesToConfigurationItemVar(String ciVarName, ConfigurationItem ci, Descriptor type) {
        for (PropertyDescriptor propertyDescriptor : type.getPropertyDescriptors()) {
            String targetName;
            String propertyName;
            if (!isEmbeddedObjectProperty(propertyDescriptor)) {
                targetName = ciVarName;
                propertyName = propertyDescriptor.getName();
            } else {
                targetName = ciVarName + "." + getEmbeddedObjectName(propertyDescriptor);
                propertyName = getEmbeddedPropertyName(propertyDescriptor);
            }
            // The value is read once. The descriptor's kind, not the value's runtime class,
            // decides how it is written, and a value that does not match its kind throws
            // IllegalStateException.
            Object v = propertyDescriptor.get(ci);

            switch (propertyDescriptor.getKind()) {
            case BOOLEAN:
                if (v == null) {
                    setNullProperty(targetName, propertyName);
                } else if (v instanceof Boolean) {
                    setBooleanProperty(targetName, propertyName, (Boolean) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a Boolean but a " + v.getClass().getName());
                }
                break;
            case INTEGER:
                if (v == null) {
                    setNullProperty(targetName, propertyName);
                } else if (v instanceof Integer) {
                    setIntegerProperty(targetName, propertyName, (Integer) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not an Integer but a " + v.getClass().getName());
                }
                break;
            case STRING:
            case ENUM:
                if (v == null) {
                    setNullProperty(targetName, propertyName);
                } else if (propertyDescriptor.isPassword()) {
                    setPasswordProperty(targetName, propertyName, v.toString());
                } else {
                    setStringProperty(targetName, propertyName, v.toString());
                }
                break;
            case LIST_OF_STRING:
                // Null multi-valued properties are written as empty collections, and a null map as
                // an empty map, while null scalar and CI properties stay null.
                if (v == null) {
                    setEmptyCollectionProperty(targetName, propertyName);
                } else if (v instanceof List<?>) {
                    setCollectionOfStringsProperty(targetName, propertyName, (List<?>) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a List but a " + v.getClass().getName());
                }
                break;
            case SET_OF_STRING:
                if (v == null) {
                    setEmptyCollectionProperty(targetName, propertyName);
                } else if (v instanceof Set<?>) {
                    setCollectionOfStringsProperty(targetName, propertyName, (Set<?>) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a Set but a " + v.getClass().getName());
                }
                break;

            case CI:
                // For a Deployed, "deployable" is always written as null, whatever it holds. The
                // check uses the full property name, so an embedded property named
                // "..._deployable" does not match.
                if (type.isAssignableTo(Type.valueOf(Deployed.class)) && propertyDescriptor.getName().equals("deployable")) {
                    // avoid infinite recursion
                    setNullProperty(targetName, propertyName);
                } else if (v == null) {
                    setNullProperty(targetName, propertyName);
                } else if (v instanceof ConfigurationItem) {
                    setCiReferenceProperty(targetName, propertyName, (ConfigurationItem) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a ConfigurationItem but a " + v.getClass().getName());
                }
                break;
            case LIST_OF_CI:
                if (v == null) {
                    setEmptyCollectionProperty(targetName, propertyName);
                } else if (v instanceof List<?>) {
                    setCollectionOfCiReferencesProperty(targetName, propertyName, (List<ConfigurationItem>) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a List but a " + v.getClass().getName());
                }
                break;
            case SET_OF_CI:
                if (v == null) {
                    setEmptyCollectionProperty(targetName, propertyName);
                } else if (v instanceof Set<?>) {
                    setCollectionOfCiReferencesProperty(targetName, propertyName, (Set<ConfigurationItem>) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a Set but a " + v.getClass().getName());
                }
                break;

            case MAP_STRING_STRING:
                if (v == null) {
                    setEmptyMapProperty(targetName, propertyName);
                } else if (v instanceof Map<?, ?>) {
                    setMapOfStringToStringReferencesProperty(targetName, propertyName, (Map<String, String>) v);
                } else {
                    throw new IllegalStateException("Property " + propertyDescriptor + " is not a Map but a " + v.getClass().getName());
                }
                break;

            // Any property kind not handled above makes conversion fail.
            default:
                throw new IllegalStateException("Should not end up here!");
            }
        }

    }

    private void appendDerivedPropertiesToConfigurationItemVar(String name, ConfigurationItem ci) {
        Set<Method> methodsWithAnnotation =  ReflectionsHolder.getMethodsAnnotatedWith(annotationClass);
        Descriptor ciDescr = DescriptorRegistry.getDescriptor(ci.getType());
        for (Method method : methodsWithAnnotation) {
            Class<?> cls = method.getDeclaringClass();

            if (ciDescr.isAssignableTo(cls)) {
                try {
                    // Derived methods are invoked with no arguments. A method that takes
                    // parameters throws IllegalArgumentException, which is not wrapped here.
                    Object v = method.invoke(ci);
                    convertProperty(name, getDerivedPropertyName(method), v);
                }catch (IllegalAccessException e) {
                    throw new RuntimeException("Method " + method.getName() + " in class " + method.getDeclaringClass()
                            + " cannot be accessed.", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Method " + method.getName() + " in class " + method.getDeclaringClass()
                            + " cannot be invoked.", e);
                }
            }
        }
    }

    private void convertProperty(String name, String propertyName, Object v) {
        if (v == null) {
            setNullProperty(name, propertyName);
        } else if (v instanceof Boolean) {
            setBooleanProperty(name, propertyName, (Boolean) v);
        } else if (v instanceof Integer) {
            setIntegerProperty(name, propertyName, (Integer) v);
        } else if (v instanceof Long) {
            // A Long derived value is written as an int; one outside the int range, such as
            // 4294967297L, is refused rather than wrapped. A top-level Long variable keeps its full
            // range through setLongVariable.
            setIntegerProperty(name, propertyName, Ints.checkedCast((Long) v));
        } else if (v instanceof ConfigurationItem) {
            setCiReferenceProperty(name, propertyName, (ConfigurationItem) v);
        } else if (v instanceof Collection<?>) {
            setCollectionOfStringsProperty(name, propertyName, (Collection<?>) v);
        } else {
            setStringProperty(name, propertyName, v.toString());
        }
    }
    
    

    private void appendArtifactPropertiesToConfigurationItemVar(String name, ConfigurationItem ci) {
        if (ci instanceof Artifact) {
            if (!uploadArtifactData) {
                logger.debug("Setting file property of " + name + " to null"
                        + " because automatic uploading of artifact data is explicitly turned off");
                setNullProperty(name, "file");
                return;
            }
            
            // Only CIs named directly in vars get an uploaded file. CIs reached through references
            // carry generated _pv names that are not keys of vars.
            if (!vars.containsKey(name)) {
                // it's referenced by another object so we set the property to null
                logger.debug("Setting file property of " + name + " to null"
                        + " because it is an indirectly referenced object");
                setNullProperty(name, "file");
                return;
            }
            
            // it is an actual CI that the user has specified, not an indirectly referenced one.
            Artifact artifact = (Artifact) ci;
            // A directly specified artifact must have a file. Otherwise Guava throws
            // NullPointerException with this message.
            Preconditions.checkNotNull(artifact.getFile(), artifact + " has a null file");
            // The temporary file takes the artifact's file name, and the script sees the path of
            // the uploaded copy, not the source file.
            OverthereFile temp = connection.getTempFile(artifact.getFile().getName());
            artifact.getFile().copyTo(temp);
            setStringProperty(name, "file", temp.getPath());
        }
    }

    /**
     * Returns the variable name of a given CI. If the CI was already handled before it returns the previous created
     * variable name for that object. Otherwise, a new variable with a new name is automatically created.
     *
     * @param ci
     *            the configuration item for which a variable name is requested.
     * @return the name of the variable for referring to the configuration item.
     */
    protected String getConfigurationItemVariableName(ConfigurationItem ci) {
        if (alreadyConvertedCis.containsKey(ci)) {
            return alreadyConvertedCis.get(ci);
        } else {
            // create a new matching unique var and put it in the map
            String varName = generateUniqueVariableName();
            // The CI is registered before its properties are written, so a CI that refers back to
            // itself, directly or through a cycle, gets this name instead of recursing without
            // end.
            alreadyConvertedCis.put(ci, varName);

            // create the matching var
            appendConfigurationItemVar(varName, ci);

            return varName;
        }
    }

    /**
     * @return a unique name for a variable to be used in the generated scripts. The uniqueness is not guaranteed over
     *         multiple runs of this class but within one scripts in which a name was returned the name is unique.
     */
    protected String generateUniqueVariableName() {
        // Names are _pv1, _pv2 and so on, with a counter per converter instance.
        return GENERATED_VARIABLE_PREFIX + (nextVarNumber++);
    }

    /**
     * Adds a line to generated script.
     *
     * @param line
     *            the line to add.
     */
    protected void add(String line) {
        lines.add(line);
    }

    /*
     * Abstract declaration of methods to create/change variables and properties.
     */

    /**
     * Subclass implementations of this class must create a variable called name and initialize this to null.
     *
     * @param name
     *            the name of the variable to be created.
     */
    protected abstract void setNullVariable(String name);

    /**
     * Subclass implementations of this class must create a variable of the right type called name and initialize this
     * to value.
     *
     * @param name
     *            the name of the variable to be created.
     * @param value
     *            the value of the new variable.
     */
    protected abstract void setBooleanVariable(String name, boolean value);

    /**
     * @see #setBooleanVariable(String, boolean)
     */
    protected abstract void setIntegerVariable(String name, int value);

    /**
     * @see #setBooleanVariable(String, boolean)
     */
    protected abstract void setLongVariable(String name, long value);

    /**
     * @see #setBooleanVariable(String, boolean)
     */
    protected abstract void setStringVariable(String name, String value);

    /**
     * @see #setBooleanVariable(String, boolean)
     */
    protected abstract void setCollectionOfStringsVariable(String name, Collection<?> values);

    /**
     * Subclass implementations of this class must create a new object called name. There are other methods to change
     * the values of the properties of name.
     *
     * @param name
     *            the name of the object to create.
     */
    protected abstract void createObject(String name);

    /**
     * Subclass implementations of this class must set 'property' of 'target' to nil/null.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     */
    protected abstract void setNullProperty(String target, String property);

    /**
     * Subclass implementations of this class must set the multi-value 'property' of 'target' to empty.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     */
    protected abstract void setEmptyCollectionProperty(String target, String property);

    /**
     * Subclass implementations of this class must set the multi-value 'property' of 'target' to empty.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     */
    protected abstract void setEmptyMapProperty(String target, String property);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed boolean value.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param value
     *            the new value of the property.
     */
    protected abstract void setBooleanProperty(String target, String property, boolean value);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed int value.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param value
     *            the new value of the property.
     */
    protected abstract void setIntegerProperty(String target, String property, int value);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed String value.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param value
     *            the new value of the property.
     */
    protected abstract void setStringProperty(String target, String property, String value);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed String value.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param value
     *            the new value of the property.
     */
    protected abstract void setPasswordProperty(String target, String property, String value);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed Collection of String values.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param values
     *            the values of the new property.
     */
    protected abstract void setCollectionOfStringsProperty(String target, String property, Collection<?> values);

    /**
     * Subclass implementations of this class must set 'property' of target to the generated CI.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param ci
     *            the value of the new property.
     */
    protected abstract void setCiReferenceProperty(String target, String property, ConfigurationItem ci);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed collection of Configuration Items.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param cis
     *            the values of the new property.
     */
    protected abstract void setCollectionOfCiReferencesProperty(String target, String property, Collection<ConfigurationItem> cis);

    /**
     * Subclass implementations of this class must set 'property' of target to the passed Map of String to String values.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param property
     *            the property to set.
     * @param map
     *            the values of the new property.
     */
    protected abstract void setMapOfStringToStringReferencesProperty(String target, String property, Map<String, String> map);

    /**
     * Subclass implementations of this class must create a new object and set this new object as property
     * propertyName of target.
     *
     * @param target
     *            the object of which the property has to be set.
     * @param propertyName
     *            the property to set.
     */
    protected abstract void createObjectAndSetObjectProperty(String target, String propertyName);

    private static final Logger logger = LoggerFactory.getLogger(VarsConverter.class);
}
