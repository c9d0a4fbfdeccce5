/*
 * Keeps named attributes in a hash map so that import steps can hand values to each other; setting
 * a name again replaces its value, and a name never set reads as null.
 */
package com.torrotro.deployit.service.importer;

import com.google.common.collect.Maps;
import com.torrotro.deployit.server.api.importer.ImportingContext;

import java.util.Map;

public class DefaultImportingContext implements ImportingContext {

    private final Map<String, Object> attributes = Maps.newHashMap();

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
