/*
 * Converts configuration items to and from XML elements for XStream, with subclasses deciding how
 * references to other items are written and read. marshal takes the item's type descriptor, walks
 * its property descriptors and writes one child element per non-null value, picking a writer by
 * property kind. unmarshal does the reverse: it resolves the descriptor from the type attribute,
 * creates an empty instance, and routes each child element to a reader chosen by the kind of the
 * property of that name. The abstract CI hooks are called with the writer or reader already
 * positioned inside the property's element.
 */
package com.torrotro.deployit.engine.xml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A configuration item as an element with attributes id and type, and a child element per property that has a
 * value: text for a scalar, {@code <value>} elements for strings of a collection, {@code <entry key="..">} elements
 * for a map. Subclasses write and read the references to other items.
 */
public abstract class AbstractConfigurationItemConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // Accepts each type and subtype of either interface; marshal and unmarshal then work on it
        // as a ConfigurationItem.
        return ConfigurationItem.class.isAssignableFrom(type) || ValidatedConfigurationItem.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConfigurationItem ci = (ConfigurationItem) source;
        // The id attribute is optional; unmarshal then calls setId with null.
        if (ci.getId() != null) {
            writer.addAttribute("id", ci.getId());
        }
        writer.addAttribute("type", ci.getType().toString());
        // Child elements follow the descriptor's property order; reading does not depend on that
        // order, because it looks each element up by name.
        for (PropertyDescriptor pd : DescriptorRegistry.getDescriptor(ci.getType()).getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // A null property gets no element, so on reading it keeps whatever value newInstance
            // gave it.
            if (value == null) {
                continue;
            }
            writer.startNode(pd.getName());
            switch (pd.getKind()) {
                case CI:
                    writeCiProperty(value, pd, writer);
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    writeCollectionOfCiProperty(value, pd, writer);
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    writeCollectionOfStringProperty(value, pd, writer);
                    break;
                case MAP_STRING_STRING:
                    writeMapStringStringProperty(value, pd, writer);
                    break;
                // Every other kind is written as plain text, and readStringProperty reads it back
                // the same way.
                default:
                    writeStringProperty(value, pd, writer);
            }
            writer.endNode();
        }
    }

    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        // An enum is written by name() rather than toString(), so an overridden toString does not
        // change the XML.
        writer.setValue(value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
    }

    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        for (Object each : (Collection<?>) value) {
            // String.valueOf turns a null element into the text "null".
            Converters.writeNode("value", String.valueOf(each), writer);
        }
    }

    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        // Entries are written in the map's own iteration order; keys and values go through
        // String.valueOf.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            writer.startNode("entry");
            writer.addAttribute("key", String.valueOf(entry.getKey()));
            writer.setValue(String.valueOf(entry.getValue()));
            writer.endNode();
        }
    }

    protected abstract void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer);

    protected abstract void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer);

    /** Elements that name no property of the type are skipped. */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // A missing type attribute or an unknown type both end in a ConversionException; a missing
        // attribute gives the message "Unknown configuration item type null".
        String type = reader.getAttribute("type");
        Descriptor descriptor = type == null ? null : DescriptorRegistry.getDescriptor(type);
        if (descriptor == null) {
            throw new ConversionException("Unknown configuration item type " + type);
        }
        ConfigurationItem ci = descriptor.newInstance();
        ci.setId(reader.getAttribute("id"));
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // An element that names no property is skipped, but moveUp below still runs, so
            // moveDown and moveUp stay paired.
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(reader.getNodeName());
            if (pd != null) {
                switch (pd.getKind()) {
                    case CI:
                        readCiProperty(ci, pd, reader);
                        break;
                    case SET_OF_CI:
                    case LIST_OF_CI:
                        readCollectionOfCiProperty(ci, pd, reader);
                        break;
                    case SET_OF_STRING:
                    case LIST_OF_STRING:
                        readCollectionOfStringProperty(ci, pd, reader);
                        break;
                    case MAP_STRING_STRING:
                        readMapStringStringProperty(ci, pd, reader);
                        break;
                    default:
                        readStringProperty(ci, pd, reader);
                }
            }
            reader.moveUp();
        }
        return ci;
    }

    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        // The raw text goes to set unconverted; turning it into the property's type is left to the
        // descriptor.
        propertyDescriptor.set(configurationItem, reader.getValue());
    }

    protected void readCollectionOfStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        List<String> values = Lists.newArrayList();
        // Child element names are not checked: each child's text counts as one value.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            values.add(reader.getValue());
            reader.moveUp();
        }
        // A List is passed even for a SET_OF_STRING property.
        propertyDescriptor.set(configurationItem, values);
    }

    protected void readMapStringStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        // A linked map keeps the document's entry order; if a key repeats, the last entry wins.
        Map<String, String> map = Maps.newLinkedHashMap();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // An entry without a key attribute is stored under a null key.
            map.put(reader.getAttribute("key"), reader.getValue());
            reader.moveUp();
        }
        propertyDescriptor.set(configurationItem, map);
    }

    protected abstract void readCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader);

    protected abstract void readCollectionOfCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader);
}
