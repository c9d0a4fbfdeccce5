/*
 * Turns a map of named values into a list of script lines, while subclasses choose the syntax by
 * implementing the abstract setter hooks, which write output through add. convert walks the
 * variable names in sorted order and dispatches each value by its runtime type. A configuration
 * item becomes an object whose contents are written in a fixed order: embedded objects, id, name
 * and the property list, regular properties, derived properties, then the artifact file.
 * getConfigurationItemVariableName, available to subclasses, writes an item not yet seen under a
 * generated name and returns that name, or returns the name the item already has, using an
 * identity map shared across the whole conversion. The lines, that map and the name counter all
 * live in the instance and are never reset, so a second convert call appends to the same list
 * again.
 */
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
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a map of variables into lines of script code. Needs to be extended for the specific output format you need
 * to have.
 */
public abstract class VarsConverter {

    /**
     * Prefix for names generated for items that are not top-level variables; the counter starts at
     * 1, so the first is "_pv1", then "_pv2".
     */
    private static final String GENERATED_VARIABLE_PREFIX = "_pv";

    /**
     * Property under which every written object, whether a configuration item or an embedded
     * object, gets the sorted or collected list of its own property names.
     */
    private static final String PROPERTIES_VARIABLE_NAME = "_properties";

    /**
     * Marks nesting inside a property name: on variable "myvar", property
     * "database_datasource_dns" becomes attribute "dns" of object "myvar.database.datasource".
     */
    private static final char EMBEDDED_OBJECT_SEPARATOR = '_';

    /**
     * Used only to get a temporary file that a top-level artifact's file is copied to.
     */
    private OverthereConnection connection;

    /**
     * Top-level variables; also checked to tell whether an artifact item is one of them.
     */
    private Map<String, Object> vars;

    /**
     * Marks derived-property methods; its value() member must return the property name as a
     * String, which is read reflectively.
     */
    private Class<? extends Annotation> annotationClass;

    /**
     * Keyed by identity rather than equals, so two distinct but equal items get separate
     * variables. It holds top-level names and generated names alike.
     */
    private Map<Object, String> alreadyConvertedCis = Maps.newIdentityHashMap();
    private int nextVarNumber = 1;
    /**
     * Collects output through add; convert returns this same list, not a copy.
     */
    private List<String> lines = Lists.newArrayList();
    /**
     * Read while artifact items are written, so it must be set before convert to have an effect.
     */
    private boolean uploadArtifactData = true;

    protected VarsConverter(OverthereConnection connection, Map<String, Object> vars, Class<? extends Annotation> annotationClass) {
        this.connection = connection;
        this.vars = vars;
        this.annotationClass = annotationClass;
    }

    /**
     * Uses DerivedProperty as the marker for derived-property methods.
     */
    protected VarsConverter(OverthereConnection connection, Map<String, Object> vars) {
        this(connection, vars, DerivedProperty.class);
    }

    /**
     * Sorting the keys makes the output order independent of the map's iteration order.
     */
    public List<String> convert() {
        TreeSet<String> sortedKeys = Sets.newTreeSet(vars.keySet());
        for (String varName : sortedKeys) {
            Object varValue = vars.get(varName);
            convertVariable(varName, varValue);
        }
        return lines;
    }

    public void setUploadArtifactData(boolean uploadArtifactData) {
        this.uploadArtifactData = uploadArtifactData;
    }

    /**
     * Order of checks matters only for the fallback: any type not listed, such as a Double or an
     * enum, is written by its toString. Collections are passed on as they are, with elements
     * unchecked.
     */
    private void convertVariable(String variableName, Object variableValue) {
        if (variableValue == null) {
            setNullVariable(variableName);
        } else if (variableValue instanceof Boolean) {
            setBooleanVariable(variableName, (Boolean) variableValue);
        } else if (variableValue instanceof Integer) {
            setIntegerVariable(variableName, (Integer) variableValue);
        } else if (variableValue instanceof Long) {
            setLongVariable(variableName, (Long) variableValue);
        } else if (variableValue instanceof ConfigurationItem) {
            // Registered before any property is written, so a reference back to this item,
            // resolved through getConfigurationItemVariableName, finds this name instead of
            // writing the item again.
            alreadyConvertedCis.put(variableValue, variableName);
            appendConfigurationItemVar(variableName, (ConfigurationItem) variableValue);
        } else if (variableValue instanceof Collection<?>) {
            setCollectionOfStringsVariable(variableName, (Collection<?>) variableValue);
        } else {
            setStringVariable(variableName, variableValue.toString());
        }
    }

    /**
     * Throws IllegalArgumentException when the item's type has no descriptor, before any line is
     * written for it.
     */
    private void appendConfigurationItemVar(String varName, ConfigurationItem item) {
        Descriptor d = DescriptorRegistry.getDescriptor(item.getType());
        if (d == null) {
            throw new IllegalArgumentException("Variable " + varName + " is a ConfigurationItem of an unknown type: " + item.getType());
        }
        // The object must exist before embedded objects are attached to it and before any property
        // is set on it or on them.
        createObject(varName);

        appendEmbeddedObjectDefinitions(varName, d);

        appendConfigurationItemVarMetaData(varName, item, d);

        appendRegularPropertiesToConfigurationItemVar(varName, item, d);

        appendDerivedPropertiesToConfigurationItemVar(varName, item);

        appendArtifactPropertiesToConfigurationItemVar(varName, item);
    }

    private void appendEmbeddedObjectDefinitions(String varName, Descriptor descriptor) {
        // map each embedded object to its attribute names
        // for instance "database_datasource_dns" results in
        // myvar.database.datasource -> {"dns"}
        Multimap<String, String> embeddedObjects = getEmbeddedObjects(varName,descriptor);  

        // for the previous example, now create objects like this:
        // myvar.database.datasource = create embedded object   [member "datasource" of myvar.database]
        createEmbeddedObjects(embeddedObjects);
    }

    /**
     * Example: on "myvar", properties "database_datasource_dns" and "database_user" first give
     * myvar.database.datasource -> [dns] and myvar.database -> [user]. The second loop sees that
     * the parent of the first key is not "myvar", so it adds "datasource", giving myvar.database
     * -> [user, datasource]. The parent of myvar.database is myvar itself, so the walk stops
     * there.
     */
    private Multimap<String, String> getEmbeddedObjects(String varName, Descriptor descriptor) {
        Multimap<String,String> embeddedObjects = ArrayListMultimap.create();

        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // create entry for each embedded property
            if (isEmbeddedObjectProperty(pd)) { 
                embeddedObjects.put(varName+"."+getEmbeddedObjectName(pd), getEmbeddedPropertyName(pd));
            }
        }
        
        // add each child object as an attribute of its parent, if the parent is an embedded object too
        List<String> embeddedObjectNames = Lists.newArrayList(embeddedObjects.keySet());
        // The size is re-read on every pass because missing parents are appended during the loop
        // and must be visited in turn; each parent path is shorter than its child, so the list
        // stops growing.
        for (int i = 0; i < embeddedObjectNames.size(); i++) {
            String embeddedObjectName = embeddedObjectNames.get(i);
            // Every key is built as varName + "." + ..., so lastIndexOf never returns -1 here. For
            // example, "myvar.database.datasource" has parent "myvar.database". A parent with no
            // property of its own (such as "database_x") becomes a key here, and then its own
            // parent in turn.
            String embeddedObjectParentName = embeddedObjectName.substring(0, embeddedObjectName.lastIndexOf("."));                
            if (!embeddedObjectParentName.equals(varName)) {
                String nameOfEmbeddedObjectWithinParent = embeddedObjectName.substring(embeddedObjectName.lastIndexOf(".")+1);
                // A parent that is already a key is not queued again, since it is visited as its
                // own entry.
                if (!embeddedObjects.containsKey(embeddedObjectParentName)) {
                    embeddedObjectNames.add(embeddedObjectParentName);
                }
                embeddedObjects.put(embeddedObjectParentName, nameOfEmbeddedObjectWithinParent);
            } 
        }
        
        return embeddedObjects;
    }

    /**
     * Each path is created as a member of its parent, named by the last segment, and then gets its
     * attribute names under _properties. Top-level parents are the variable itself, which
     * createObject has already made.
     */
    private void createEmbeddedObjects(Multimap<String, String> objectAttributesKeyedByObjectName) {
       // in name order, a parent such as "myvar.database" is created before "myvar.database.datasource"
       for (String embeddedObjectName : Sets.newTreeSet(objectAttributesKeyedByObjectName.keySet())) { 
            int lastDot = embeddedObjectName.lastIndexOf('.');
            createObjectAndSetObjectProperty (embeddedObjectName.substring(0, lastDot), embeddedObjectName.substring(lastDot+1));
            setCollectionOfStringsProperty(embeddedObjectName, PROPERTIES_VARIABLE_NAME, objectAttributesKeyedByObjectName.get(embeddedObjectName));
        }
    }

    /**
     * Any separator anywhere in the name counts, so "a_b" is attribute "b" of embedded object "a".
     */
    private boolean isEmbeddedObjectProperty(PropertyDescriptor pd) {
        return getLastIndexOfEmbeddedObjectSeparator(pd) != -1;
    }

    private String getEmbeddedObjectName(PropertyDescriptor pd) {
        // Every separator before the last becomes a dot: "a_b_c" gives "a.b".
        return pd.getName().substring(0,getLastIndexOfEmbeddedObjectSeparator(pd)).replace(EMBEDDED_OBJECT_SEPARATOR, '.');
    }

    private String getEmbeddedPropertyName(PropertyDescriptor pd) {
        // Takes the text after the last separator: "a_b_c" gives "c".
        return pd.getName().substring(getLastIndexOfEmbeddedObjectSeparator(pd)+1);
    }

    private int getLastIndexOfEmbeddedObjectSeparator(PropertyDescriptor pd) {
        return pd.getName().lastIndexOf(EMBEDDED_OBJECT_SEPARATOR);
    }
        
    /**
     * Writes id and name first, then _properties, so the list also covers names written later by
     * the other append steps.
     */
    private void appendConfigurationItemVarMetaData(String varName, ConfigurationItem item, Descriptor d) {
        // write identifiers (id & name)
        setStringProperty(varName, "id", item.getId());
        setStringProperty(varName, "name", item.getName());

        // create complete list of properties (including id, name, derived properties and embedded objects influences)
        SortedSet<String> properties = Sets.newTreeSet();
        properties.add("id");
        properties.add("name");
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            String propertyName;
            if (!isEmbeddedObjectProperty(pd)) {
                propertyName = pd.getName();
            } else {
                // Only the first segment is listed on the item itself, so
                // "database_datasource_dns" adds "database". The sorted set collapses several
                // database_* properties into one entry, and deeper names appear in the embedded
                // objects' own lists.
                propertyName = pd.getName().substring(0,pd.getName().indexOf(EMBEDDED_OBJECT_SEPARATOR));
            }
            properties.add(propertyName);
        }
        // add derived properties
        Set<Method> methodsAnnotatedWith = ReflectionsHolder.getMethodsAnnotatedWith(annotationClass);
        Descriptor descriptor = DescriptorRegistry.getDescriptor(item.getType());
        for (Method method : methodsAnnotatedWith) {
            if (descriptor.isAssignableTo(method.getDeclaringClass())) {
                properties.add(getDerivedPropertyName(method));
            }
        }

        // finally, set list of properties
        setCollectionOfStringsProperty(varName, PROPERTIES_VARIABLE_NAME, properties);
    }

    /**
     * Any failure, such as a missing value member or a result that is not a String
     * (ClassCastException), is rethrown as a RuntimeException naming the method.
     */
    protected String getDerivedPropertyName(Method method) {
        String derivedPropertyName;
        try {
            Annotation derivedProperty = method.getAnnotation(annotationClass);
            Method valueMethod = annotationClass.getMethod("value");
            derivedPropertyName = (String) valueMethod.invoke(derivedProperty);
        } catch (Exception exc) {
            throw new RuntimeException("Cannot get name of @DerivedProperty " + method, exc);
        }
        return derivedPropertyName;
    }

    /**
     * Dispatches on the declared kind, not on the runtime type, and throws IllegalStateException
     * when the two disagree. Null values become null for scalar and CI kinds, an empty collection
     * for list and set kinds, and an empty map for maps.
     */
    private void appendRegularPropertiesToConfigurationItemVar(String varName, ConfigurationItem item, Descriptor d) {
        for (PropertyDescriptor pd : d.getPropertyDescriptors()) {
            String objectName;
            String propertyName;
            if (!isEmbeddedObjectProperty(pd)) {
                objectName = varName;
                propertyName = pd.getName();
            } else {
                objectName = varName+"."+getEmbeddedObjectName(pd);
                propertyName = getEmbeddedPropertyName(pd);
            }
            Object propertyValue = pd.get(item);
            switch (pd.getKind()) {
                case BOOLEAN:
                    if (propertyValue == null) {
                        setNullProperty(objectName, propertyName);
                    } else if (propertyValue instanceof Boolean) {
                        setBooleanProperty(objectName, propertyName, (Boolean) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a Boolean but a " + propertyValue.getClass().getName());
                    }
                    break;
                case INTEGER:
                    if (propertyValue == null) {
                        setNullProperty(objectName, propertyName);
                    } else if (propertyValue instanceof Integer) {
                        setIntegerProperty(objectName, propertyName, (Integer) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not an Integer but a " + propertyValue.getClass().getName());
                    }
                    break;
                case STRING:
                case ENUM:
                    if (propertyValue == null) {
                        setNullProperty(objectName, propertyName);
                    } else {
                        // Password values of STRING or ENUM kind go through their own hook; enum
                        // values are written by their toString.
                        if (pd.isPassword()) {
                            setPasswordProperty(objectName, propertyName, propertyValue.toString());
                        } else {
                            setStringProperty(objectName, propertyName, propertyValue.toString());
                        }
                    }
                    break;
                case LIST_OF_STRING:
                    if (propertyValue == null) {
                        setEmptyCollectionProperty(objectName, propertyName);
                    } else if (propertyValue instanceof List<?>) {
                        setCollectionOfStringsProperty(objectName, propertyName, (List<?>) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a List but a " + propertyValue.getClass().getName());
                    }
                    break;
                case SET_OF_STRING:
                    if (propertyValue == null) {
                        setEmptyCollectionProperty(objectName, propertyName);
                    } else if (propertyValue instanceof Set<?>) {
                        setCollectionOfStringsProperty(objectName, propertyName, (Set<?>) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a Set but a " + propertyValue.getClass().getName());
                    }
                    break;
                case CI:
                    // For Deployed types, "deployable" is always written as null whatever its
                    // value, so the referenced item is never handed to setCiReferenceProperty.
                    if (d.isAssignableTo(Type.valueOf(Deployed.class)) && pd.getName().equals("deployable")) {
                        // Deployed.deployable is a special case!
                        setNullProperty(objectName, propertyName);
                    } else if (propertyValue == null) {
                        setNullProperty(objectName, propertyName);
                    } else if (propertyValue instanceof ConfigurationItem) {
                        setCiReferenceProperty(objectName, propertyName, (ConfigurationItem) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a ConfigurationItem but a " + propertyValue.getClass().getName());
                    }
                    break;
                case LIST_OF_CI:
                    if (propertyValue == null) {
                        setEmptyCollectionProperty(objectName, propertyName);
                    } else if (propertyValue instanceof List<?>) {
                        // The cast is unchecked; the elements are not verified to be configuration
                        // items here.
                        setCollectionOfCiReferencesProperty(objectName, propertyName, (List<ConfigurationItem>) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a List but a " + propertyValue.getClass().getName());
                    }
                    break;
                case SET_OF_CI:
                    if (propertyValue == null) {
                        setEmptyCollectionProperty(objectName, propertyName);
                    } else if (propertyValue instanceof Set<?>) {
                        setCollectionOfCiReferencesProperty(objectName, propertyName, (Set<ConfigurationItem>) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a Set but a " + propertyValue.getClass().getName());
                    }
                    break;
                case MAP_STRING_STRING:
                    if (propertyValue == null) {
                        setEmptyMapProperty(objectName, propertyName);
                    } else if (propertyValue instanceof Map<?, ?>) {
                        setMapOfStringToStringReferencesProperty(objectName, propertyName, (Map<String, String>) propertyValue);
                    } else {
                        throw new IllegalStateException("Property " + pd + " is not a Map but a " + propertyValue.getClass().getName());
                    }
                    break;
                default:
                    throw new IllegalStateException("Should not end up here!");
            }
        }
    }

    /**
     * Each matching method is invoked with no arguments. An exception thrown inside the method
     * arrives wrapped in InvocationTargetException and is rethrown as a RuntimeException.
     */
    private void appendDerivedPropertiesToConfigurationItemVar(String varName, ConfigurationItem item) {
        Set<Method> methodsAnnotatedWith = ReflectionsHolder.getMethodsAnnotatedWith(annotationClass);
        Descriptor descriptor = DescriptorRegistry.getDescriptor(item.getType());
        for (Method method : methodsAnnotatedWith) {
            if (descriptor.isAssignableTo(method.getDeclaringClass())) {
                try {
                    // The result is written by its runtime type, not by a declared kind.
                    convertProperty(varName, getDerivedPropertyName(method), method.invoke(item));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Method " + method.getName() + " in class " + method.getDeclaringClass() + " cannot be accessed.", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Method " + method.getName() + " in class " + method.getDeclaringClass() + " cannot be invoked.", e);
                }
            }
        }
    }

    /**
     * Mirrors convertVariable for properties, but has no Long hook at this level.
     */
    private void convertProperty(String objectName, String propertyName, Object propertyValue) {
        if (propertyValue == null) {
            setNullProperty(objectName, propertyName);
        } else if (propertyValue instanceof Boolean) {
            setBooleanProperty(objectName, propertyName, (Boolean) propertyValue);
        } else if (propertyValue instanceof Integer) {
            setIntegerProperty(objectName, propertyName, (Integer) propertyValue);
        } else if (propertyValue instanceof Long) {
            // The Long is written as an int; one outside the int range, such as 4294967297L, is
            // refused rather than wrapped. Top-level Long variables keep their full value through
            // setLongVariable.
            setIntegerProperty(objectName, propertyName, Ints.checkedCast((Long) propertyValue));
        } else if (propertyValue instanceof ConfigurationItem) {
            setCiReferenceProperty(objectName, propertyName, (ConfigurationItem) propertyValue);
        } else if (propertyValue instanceof Collection<?>) {
            setCollectionOfStringsProperty(objectName, propertyName, (Collection<?>) propertyValue);
        } else {
            setStringProperty(objectName, propertyName, propertyValue.toString());
        }
    }

    private void appendArtifactPropertiesToConfigurationItemVar(String varName, ConfigurationItem item) {
        // If item is an artifact, set its file property: to the path of a temporary copy on the connection when the
        // artifact is a top-level variable and uploading is enabled, to null otherwise.
        if (item instanceof Artifact) {
            if (!uploadArtifactData) {
                logger.debug("Setting file property of " + varName + " to null because automatic uploading of artifact data is explicitly turned off");
                setNullProperty(varName, "file");
                return;
            }
            // Only names in the top-level map qualify, so items written under a generated name
            // such as "_pv1" always get a null file.
            if (!vars.containsKey(varName)) {
                logger.debug("Setting file property of " + varName + " to null because it is an indirectly referenced object");
                setNullProperty(varName, "file");
                return;
            }
            Artifact a = (Artifact) item;
            // A null file fails here with NullPointerException before any temporary file is
            // requested.
            Preconditions.checkNotNull(a.getFile(), a + " has a null file");
            // The temporary file takes the source file's name, and the copy runs during convert,
            // so each top-level artifact causes a transfer over the connection.
            OverthereFile uploadedFileArtifact = connection.getTempFile(a.getFile().getName());
            a.getFile().copyTo(uploadedFileArtifact);
            setStringProperty(varName, "file", uploadedFileArtifact.getPath());
        }
    }

    /**
     * A new item's definition lines are appended before this returns, so a caller that adds its
     * reference line afterwards has the definition come first.
     */
    protected String getConfigurationItemVariableName(ConfigurationItem item) {
        if (alreadyConvertedCis.containsKey(item)) {
            return alreadyConvertedCis.get(item);
        }
        String pvName = generateUniqueVariableName();
        // Registered before the definition is written, so a cycle of references between items ends
        // at an existing name instead of recursing.
        alreadyConvertedCis.put(item, pvName);
        appendConfigurationItemVar(pvName, item);
        return pvName;
    }

    /**
     * Names are handed out in order of first call and the counter is never reset during the
     * instance's life.
     */
    protected String generateUniqueVariableName() {
        return GENERATED_VARIABLE_PREFIX + nextVarNumber++;
    }

    /**
     * The only way lines enter the output; the hooks below are expected to write through it.
     */
    protected void add(String line) {
        lines.add(line);
    }

    protected abstract void setNullVariable(String variableName);

    protected abstract void setBooleanVariable(String variableName, boolean value);

    protected abstract void setIntegerVariable(String variableName, int value);

    /**
     * Only top-level Long values reach this hook; Long properties go through setIntegerProperty.
     */
    protected abstract void setLongVariable(String variableName, long value);

    protected abstract void setStringVariable(String variableName, String value);

    /**
     * Receives the raw collection; element types are not checked before this call.
     */
    protected abstract void setCollectionOfStringsVariable(String variableName, Collection<?> values);

    /**
     * Called once for each configuration item, before any of its properties or embedded objects
     * are written.
     */
    protected abstract void createObject(String varName);

    protected abstract void setNullProperty(String objectName, String propertyName);

    /**
     * Used for list and set kinds whose value is null.
     */
    protected abstract void setEmptyCollectionProperty(String objectName, String propertyName);

    protected abstract void setEmptyMapProperty(String objectName, String propertyName);

    protected abstract void setBooleanProperty(String objectName, String propertyName, boolean value);

    protected abstract void setIntegerProperty(String objectName, String propertyName, int value);

    protected abstract void setStringProperty(String objectName, String propertyName, String value);

    protected abstract void setPasswordProperty(String objectName, String propertyName, String value);

    protected abstract void setCollectionOfStringsProperty(String objectName, String propertyName, Collection<?> values);

    /**
     * Receives the referenced item itself; an implementation can turn it into a name through
     * getConfigurationItemVariableName.
     */
    protected abstract void setCiReferenceProperty(String objectName, String propertyName, ConfigurationItem item);

    protected abstract void setCollectionOfCiReferencesProperty(String objectName, String propertyName, Collection<ConfigurationItem> items);

    protected abstract void setMapOfStringToStringReferencesProperty(String objectName, String propertyName, Map<String, String> map);

    /**
     * Because embedded objects are created in sorted path order, objectName already exists when
     * this is called for one of its members.
     */
    protected abstract void createObjectAndSetObjectProperty(String objectName, String propertyName);

    /**
     * Used only for the debug messages about artifact file properties.
     */
    private static final Logger logger = LoggerFactory.getLogger(VarsConverter.class);

}
