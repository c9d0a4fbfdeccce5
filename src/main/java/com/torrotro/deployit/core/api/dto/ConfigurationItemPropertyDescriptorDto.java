/*
 * Describes one property of a configuration item type for XML output: a property-descriptor
 * element with the name as an attribute and every other field as a child element. It is filled
 * through setters only, and XStream reads the fields directly when writing.
 */
package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("property-descriptor")
public class ConfigurationItemPropertyDescriptorDto {

    @XStreamAsAttribute
    private String name;
    private String label;
    /**
     * This package's own kind enum, not the plugin PropertyKind that the converter uses when
     * reading items.
     */
    private ConfigurationItemPropertyKind type;
    /**
     * Set for ENUM-kind properties to the allowed values.
     */
    private String[] enumValues;
    private String collectionMemberClassname;
    private String propertyClassname;
    /**
     * The boolean flags start false, so a flag that is never set reads as false.
     */
    private boolean required;
    private boolean editable;
    private boolean password;
    private boolean identifying;
    private boolean discoveryParam;
    private boolean discoveryRequired;
    private String category;
    private String size;
    /**
     * Held as text whatever the property's kind.
     */
    private String defaultValue;
    private String description;
    private boolean asContainment;

    public void setName(String name) { this.name = name; }
    public void setLabel(String label) { this.label = label; }
    public void setType(ConfigurationItemPropertyKind type) { this.type = type; }
    /**
     * Stores the caller's array itself; later changes to that array show here.
     */
    public void setEnumValues(String[] enumValues) { this.enumValues = enumValues; }
    public void setCollectionMemberClassname(String collectionMemberClassname) { this.collectionMemberClassname = collectionMemberClassname; }
    public void setPropertyClassname(String propertyClassname) { this.propertyClassname = propertyClassname; }
    public void setRequired(boolean required) { this.required = required; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setPassword(boolean password) { this.password = password; }
    public void setIdentifying(boolean identifying) { this.identifying = identifying; }
    public void setDiscoveryParam(boolean discoveryParam) { this.discoveryParam = discoveryParam; }
    public void setDiscoveryRequired(boolean discoveryRequired) { this.discoveryRequired = discoveryRequired; }
    public void setCategory(String category) { this.category = category; }
    public void setSize(String size) { this.size = size; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public void setDescription(String description) { this.description = description; }
    public void setAsContainment(boolean asContainment) { this.asContainment = asContainment; }
}
