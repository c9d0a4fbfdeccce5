/*
 * Wraps type descriptors under a ci-descriptors root; the implicit list writes each descriptor as
 * a direct child, with no list element.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("ci-descriptors")
public class ConfigurationItemDescriptorList {

    @XStreamImplicit
    private List<ConfigurationItemDescriptorDto> descriptors;

    /**
     * Stores the caller's list as given.
     */
    public void setDescriptors(List<ConfigurationItemDescriptorDto> descriptors) {
        this.descriptors = descriptors;
    }
}
