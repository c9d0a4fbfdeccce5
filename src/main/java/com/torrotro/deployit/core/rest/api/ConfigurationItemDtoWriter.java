/*
 * Turns configuration items into DTOs, the inverse of the reader. Each non-null property found
 * through the type's registered descriptor is copied in a transport form: scalars as strings,
 * referenced items as their ids, and password strings encrypted. Artifacts become artifact DTOs
 * that carry only their file's name, not its contents. Further overloads wrap whole collections,
 * attach validation messages, or mark deployeds whose deployable is missing.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.ArtifactDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.Message;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationItemDtoWriter {


    public ConfigurationItemDtos write(Collection<ConfigurationItem> configurationItems) {
        ConfigurationItemDtos configurationItemDtos = new ConfigurationItemDtos();
        for (ConfigurationItem configurationItem : configurationItems) {
            configurationItemDtos.add(write(configurationItem));
        }
        return configurationItemDtos;
    }


    public ConfigurationItemDto write(ConfigurationItem source) {
        ConfigurationItemDto target;
        // An artifact whose file is null gets no filename set.
        if (source instanceof Artifact) {
            target = new ArtifactDto(source.getType().toString());
            target.setId(source.getId());
            OverthereFile file = ((Artifact) source).getFile();
            if (file != null) {
                ((ArtifactDto) target).setFilename(file.getName());
            }
        } else {
            target = new ConfigurationItemDto(source.getId(), source.getType().toString());
        }
        copyValues(source, target);
        return target;
    }

    /**
     * Null values are skipped, so they are absent from the DTO rather than stored as null. A kind
     * not listed in the switch adds nothing.
     */
    private void copyValues(ConfigurationItem source, ConfigurationItemDto target) {
        for (PropertyDescriptor property : DescriptorRegistry.getDescriptor(source.getType()).getPropertyDescriptors()) {
            Object value = property.get(source);
            if (value == null) continue;
            switch (property.getKind()) {
                case STRING:
                    if (property.isPassword()) {
                        // Encrypted first, then it falls through to the string conversion below.
                        value = PasswordEncrypter.getInstance().ensureEncrypted((String) value);
                    }
                    //fall through
                case BOOLEAN: //fall through
                case INTEGER: //fall through
                case ENUM:
                    // Scalars are stored as strings; for example, an Integer 8080 becomes "8080".
                    target.setProperty(property.getName(), value.toString());
                    break;
                case SET_OF_STRING:
                    target.setProperty(property.getName(), Sets.newHashSet((Collection) value));
                    break;
                case SET_OF_CI:
                    target.setProperty(property.getName(), Sets.newHashSet(transformCollectionOfCi((Collection) value)));
                    break;
                case LIST_OF_STRING:
                    target.setProperty(property.getName(), Lists.newArrayList((Collection) value));
                    break;
                case LIST_OF_CI:
                    target.setProperty(property.getName(), Lists.newArrayList(transformCollectionOfCi((Collection) value)));
                    break;

                case CI:
                    // Only the id is written; the referenced item itself is not converted.
                    target.setProperty(property.getName(), ((ConfigurationItem) value).getId());
                    break;
                case MAP_STRING_STRING:
                    target.setProperty(property.getName(), Maps.newHashMap((Map) value));
                    break;
            }
        }
    }

    /**
     * Collections2.transform returns a lazy view. The callers copy it at once into a HashSet or
     * ArrayList, so the DTO holds plain id strings.
     */
    private Collection<String> transformCollectionOfCi(Collection<ConfigurationItem> value) {
        return Collections2.transform(value, new Function<ConfigurationItem, String>() {
            @Override
            public String apply(ConfigurationItem configurationItem) {
                return configurationItem.getId();
            }
        });
    }

    /**
     * Adds one Message per validation result, carrying its property name and text. An empty list
     * adds nothing.
     */
    public ConfigurationItemDto write(ConfigurationItem configurationItem, List<ValidationMessage> checkResult) {
        ConfigurationItemDto dto = write(configurationItem);
        for (ValidationMessage validationMessage : checkResult) {
            dto.addValidation(new Message(validationMessage.getPropertyName(), validationMessage.getMessage()));
        }
        return dto;
    }

    /**
     * The true key holds deployeds that are written plainly, and the false key those whose
     * deployable is missing. All true ones come first, then all false ones, each group in multimap
     * order. Guava returns an empty list for an absent key, so either group may be missing.
     */
    public List<ConfigurationItemDto> write(ListMultimap<Boolean, ConfigurationItem> deployeds) {
        Checks.checkNotNull(deployeds, "deployeds");
        List<ConfigurationItemDto> result = Lists.newArrayList();
        for (ConfigurationItem deployed : deployeds.get(true)) {
            result.add(write(deployed));
        }
        for (ConfigurationItem deployed : deployeds.get(false)) {
            ConfigurationItemDto dto = write(deployed);
            ArrayList<Message> validations = new ArrayList<Message>();
            validations.add(new Message("source", "The deployable for this deployed is missing from the package."));
            // This single "source" message replaces the DTO's validations list.
            dto.setValidations(validations);
            result.add(dto);
        }
        return result;
    }
}
