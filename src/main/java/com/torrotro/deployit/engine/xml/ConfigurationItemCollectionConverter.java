package com.torrotro.deployit.engine.xml;

import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Writes every collection, also the views and unmodifiable ones the type system hands out, as the list of its items
 * (a configuration item by its own converter); a collection type that cannot be made is read back as a list.
 */
public class ConfigurationItemCollectionConverter extends CollectionConverter {

    public ConfigurationItemCollectionConverter(Mapper mapper) {
        super(mapper);
    }

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return type != null && Collection.class.isAssignableFrom(type);
    }

    @Override
    protected Object createCollection(@SuppressWarnings("rawtypes") Class type) {
        try {
            return super.createCollection(type);
        } catch (RuntimeException e) {
            return new ArrayList<Object>();
        }
    }
}
