/*
 * Groups configuration items under a cis root so that many are sent or received at once; each item
 * is a direct child through the implicit list.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

@XStreamAlias("cis")
public class ConfigurationItemDtos {

    @XStreamImplicit
    private List<ConfigurationItemDto> objects = Lists.newArrayList();

    public void add(ConfigurationItemDto dto) {
        // Goes through getObjects so it also works on an instance read from XML with a null list.
        getObjects().add(dto);
    }

    /** Read from XML without items, the list is not set. */
    public List<ConfigurationItemDto> getObjects() {
        if (objects == null) {
            objects = Lists.newArrayList();
        }
        return objects;
    }
}
