/*
 * Holds one configuration item: an id and property values kept by RepositoryObject, a fixed type,
 * and its validation messages. Its XML form comes from ConfigurationItemDtoConverter, which also
 * reads and writes the ArtifactDto subclass.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamInclude;

/**
 * A configuration item of a type, with the validation messages found on it.
 */
@XStreamAlias("ci")
@XStreamConverter(ConfigurationItemDtoConverter.class)
@XStreamInclude(ArtifactDto.class)
public class ConfigurationItemDto extends RepositoryObject {

    /**
     * Fixed at construction; the converter needs it before it reads the properties.
     */
    private final String type;

    private List<Message> validations = Lists.newArrayList();

    public ConfigurationItemDto(String id, String type) {
        setId(id);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setProperty(String name, Object value) {
        // Map.put replaces any earlier value of the same name.
        getValues().put(name, value);
    }

    public void addValidation(Message message) {
        validations.add(message);
    }

    public List<Message> getValidations() {
        return validations;
    }

    /**
     * Keeps the caller's list, so later addValidation calls add to that list.
     */
    public void setValidations(List<Message> validations) {
        this.validations = validations;
    }
}
