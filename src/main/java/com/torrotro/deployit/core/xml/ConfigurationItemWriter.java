/*
 * Writes configuration items to XML through XStream on top of a base converter, so that password
 * values are passed through the encrypter and referenced configuration items appear only as ids.
 * marshal unwraps a ValidatedConfigurationItem, lets the base converter write the item's
 * properties through the overridden write hooks, and then appends its validation messages. The
 * read hooks for configuration item references do nothing, so this converter never restores
 * references when reading.
 */
package com.torrotro.deployit.core.xml;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.xml.AbstractConfigurationItemConverter;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.StringValueConverter;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Collection;
import java.util.List;

public class ConfigurationItemWriter extends AbstractConfigurationItemConverter {
    /**
     * Shared encrypter used by all the write hooks; it is protected so that subclasses can replace
     * it.
     */
    protected PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        if (propertyDescriptor.isPassword()) {
            // Password properties go through the encrypter instead of being written as they are;
            // every other string property takes the base converter's path.
            writer.setValue(passwordEncrypter.ensureEncrypted(value.toString()));
        } else {
            super.writeStringProperty(value, propertyDescriptor, writer);
        }
    }

    @Override
    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        if (value instanceof AbstractStringView) {
            // A string view is replaced by a lazy Collections2.transform over its wrapped values,
            // each converted by valueToString with the encrypter before the base converter writes
            // it.
            value = Collections2.transform(((AbstractStringView) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
        }
        super.writeCollectionOfStringProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        if (value instanceof MapStringStringView) {
            // As for collections, but only the map values are converted; the keys are written as
            // they are.
            value = Maps.transformValues(((MapStringStringView) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
        }
        super.writeMapStringStringProperty(value, propertyDescriptor, writer);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Object toBeMarshalled = source;
        if (source instanceof ValidatedConfigurationItem) {
            // Only the wrapped item's properties are written; the wrapper itself adds just the
            // validation messages below.
            toBeMarshalled = ((ValidatedConfigurationItem) source).getWrapped();
        }

        super.marshal(toBeMarshalled, writer, context);

        if (source instanceof ValidatedConfigurationItem) {
            List<ValidationMessage> validations = ((ValidatedConfigurationItem) source).getValidations();
            // Written as the last child of the item's element, after its properties. The element
            // is present even when there are no validations.
            writer.startNode("validation-messages");
            for (ValidationMessage validation : validations) {
                writer.startNode("validation-message");
                writer.addAttribute("ci", validation.getCiId());
                // Messages not tied to a single property carry only the ci attribute.
                if (validation.getPropertyName() != null) {
                    writer.addAttribute("property", validation.getPropertyName());
                }
                writer.setValue(validation.getMessage());
                writer.endNode();
            }
            writer.endNode();
        }
    }

    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        // A referenced item is written only as a ref attribute with its id, never as a nested
        // element.
        writer.addAttribute("ref", ((ConfigurationItem) value).getId());
    }

    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, HierarchicalStreamWriter writer) {
        //noinspection unchecked
        for (ConfigurationItem configurationItem : ((Collection<ConfigurationItem>) value)) {
            // Writes one empty ci child per referenced item, in the collection's iteration order.
            writer.startNode("ci");
            writer.addAttribute("ref", configurationItem.getId());
            writer.endNode();
        }
    }

    /**
     * Reading leaves the reference unset, so read output lacks the references that writing
     * produced.
     */
    protected void readCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        //nop
    }

    protected void readCollectionOfCiProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, HierarchicalStreamReader reader) {
        //nop
    }
}
