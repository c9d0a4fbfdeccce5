/*
 * Describes one control task of a type for XML: a control-task element with the name as an
 * attribute and the description as a child.
 */
package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("control-task")
public class ConfigurationItemMethodDescriptorDto {

    @XStreamAsAttribute
    private String name;
    private String description;

    public void setName(String name) { this.name = name; }
    public void setDescription(String description) { this.description = description; }
}
