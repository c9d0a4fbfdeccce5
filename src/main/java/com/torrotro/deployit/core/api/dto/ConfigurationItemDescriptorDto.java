/*
 * Describes one configuration item type for XML output: the type as an attribute, descriptive
 * fields, and lists of property descriptors and control tasks. Callers fill it through the setters
 * and the two add methods. It has no getters, so XStream reads the fields directly when writing.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;
import java.util.Set;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A configuration item type: its properties and control tasks.
 */
@XStreamAlias("ci-descriptor")
public class ConfigurationItemDescriptorDto {

    @XStreamAsAttribute
    private String type;
    private String description;
    private String rootName;
    /**
     * A set, so an interface listed twice appears once.
     */
    private Set<String> interfaces;
    private List<String> superClasses;
    private String mappingSourceType;
    private String mappingTargetType;
    /**
     * Starts empty so addPropertyDescriptor works on a new instance; descriptors are written in
     * the order they were added.
     */
    private List<ConfigurationItemPropertyDescriptorDto> propertyDescriptors = Lists.newArrayList();
    /**
     * Like the property descriptors, control tasks are written in the order they were added.
     */
    private List<ConfigurationItemMethodDescriptorDto> controlTasks = Lists.newArrayList();

    public void setType(String type) { this.type = type; }
    public void setDescription(String description) { this.description = description; }
    public void setRootName(String rootName) { this.rootName = rootName; }
    /**
     * Stores the caller's set as given.
     */
    public void setInterfaces(Set<String> interfaces) { this.interfaces = interfaces; }
    /**
     * Stores the caller's list as given.
     */
    public void setSuperClasses(List<String> superClasses) { this.superClasses = superClasses; }
    public void setMappingSourceType(String mappingSourceType) { this.mappingSourceType = mappingSourceType; }
    public void setMappingTargetType(String mappingTargetType) { this.mappingTargetType = mappingTargetType; }

    public void addPropertyDescriptor(ConfigurationItemPropertyDescriptorDto propertyDescriptor) {
        propertyDescriptors.add(propertyDescriptor);
    }

    public void addControlTask(ConfigurationItemMethodDescriptorDto controlTask) {
        controlTasks.add(controlTask);
    }
}
