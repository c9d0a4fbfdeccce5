/*
 * Converts configuration item DTOs, artifacts included, to and from XML for XStream. Writing puts
 * the id, the type and, for an artifact, the filename in attributes, then one child element per
 * property value, then any validation messages. Reading builds an ArtifactDto or a plain
 * ConfigurationItemDto according to the class XStream asks for. The type attribute's descriptor
 * decides how each child is parsed: as a map of entries, a list of value elements, or text.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.engine.xml.Converters;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;

/**
 * Writes a configuration item DTO as {@code <ci id=".." type="..">} with an element per property: the value as text,
 * a collection as {@code <value>} elements, a map as {@code <entry key="..">} elements; then its validation messages.
 * Reading takes the property kinds from the type's descriptor.
 */
public class ConfigurationItemDtoConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // Accepts subclasses too, ArtifactDto among them.
        return ConfigurationItemDto.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConfigurationItemDto dto = (ConfigurationItemDto) source;
        // A null id or type is left out, not written as the text null.
        addAttribute("id", dto.getId(), writer);
        addAttribute("type", dto.getType(), writer);
        if (dto instanceof ArtifactDto) {
            addAttribute("filename", ((ArtifactDto) dto).getFilename(), writer);
        }
        for (Map.Entry<String, Object> property : dto.getValues().entrySet()) {
            writer.startNode(property.getKey());
            // A map is checked first: {a=1} becomes <entry key="a">1</entry>, and a null key or
            // value becomes the text "null".
            if (property.getValue() instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) property.getValue()).entrySet()) {
                    writer.startNode("entry");
                    writer.addAttribute("key", String.valueOf(entry.getKey()));
                    writer.setValue(String.valueOf(entry.getValue()));
                    writer.endNode();
                }
            } else if (property.getValue() instanceof Collection) {
                // E.g. [x, y] becomes <value>x</value><value>y</value>.
                for (Object value : (Collection<?>) property.getValue()) {
                    Converters.writeNode("value", String.valueOf(value), writer);
                }
            } else if (property.getValue() != null) {
                writer.setValue(property.getValue().toString());
            }
            // A null value still gets its element, which is left empty.
            writer.endNode();
        }
        // Writes no validation-messages element when the list is empty.
        if (!dto.getValidations().isEmpty()) {
            writer.startNode("validation-messages");
            for (Message message : dto.getValidations()) {
                writer.startNode("validation-message");
                // A message without a property name gets no property attribute.
                addAttribute("property", message.getPropertyName(), writer);
                writer.setValue(message.getMessage());
                writer.endNode();
            }
            writer.endNode();
        }
    }

    private static void addAttribute(String name, String value, HierarchicalStreamWriter writer) {
        if (value != null) {
            writer.addAttribute(name, value);
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Attributes must be read before moveDown, which leaves the ci element.
        String type = reader.getAttribute("type");
        ConfigurationItemDto dto;
        // The class comes from the type XStream requires here, not from the type attribute.
        if (ArtifactDto.class.isAssignableFrom(context.getRequiredType())) {
            dto = new ArtifactDto(type);
            // ArtifactDto's constructor passes a null id, so the id is set afterwards.
            dto.setId(reader.getAttribute("id"));
            ((ArtifactDto) dto).setFilename(reader.getAttribute("filename"));
        } else {
            dto = new ConfigurationItemDto(reader.getAttribute("id"), type);
        }
        // Without a type attribute no descriptor is looked up, and every property is read as text.
        Descriptor descriptor = type == null ? null : DescriptorRegistry.getDescriptor(type);
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (reader.getNodeName().equals("validation-messages")) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    // Each child of validation-messages becomes a Message built from its property
                    // attribute and its text.
                    dto.addValidation(new Message(reader.getAttribute("property"), reader.getValue()));
                    reader.moveUp();
                }
            } else {
                PropertyDescriptor pd = descriptor == null ? null : descriptor.getPropertyDescriptor(reader.getNodeName());
                // A property the descriptor lacks, or any property when there is no descriptor, is
                // read as STRING.
                dto.setProperty(reader.getNodeName(), readValue(pd == null ? PropertyKind.STRING : pd.getKind(), reader));
            }
            reader.moveUp();
        }
        return dto;
    }

    /**
     * Returns with the reader still on the property element, so the caller's moveUp leaves that
     * element.
     */
    private static Object readValue(PropertyKind kind, HierarchicalStreamReader reader) {
        switch (kind) {
            case MAP_STRING_STRING:
                // For duplicate keys the later value wins; LinkedHashMap keeps the order in which
                // keys first appear.
                Map<String, String> map = Maps.newLinkedHashMap();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    map.put(reader.getAttribute("key"), reader.getValue());
                    reader.moveUp();
                }
                return map;
            case SET_OF_STRING:
            case SET_OF_CI:
            case LIST_OF_STRING:
            case LIST_OF_CI:
                // All four collection kinds return a List of strings, so set kinds keep duplicates
                // and the written order.
                List<String> values = Lists.newArrayList();
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    values.add(reader.getValue());
                    reader.moveUp();
                }
                return values;
            default:
                // Any other kind returns the element's text unparsed.
                return reader.getValue();
        }
    }
}
