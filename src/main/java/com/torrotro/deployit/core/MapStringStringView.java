package com.torrotro.deployit.core;

import java.util.Map;

import com.google.common.base.Functions;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

/**
 * Map<String, String> view over a map of StringValues: reads give each value's text, writes wrap
 * the string, so changes go straight into the wrapped map.
 */
public class MapStringStringView extends ForwardingMap<String, String> {

    private final Map<String, StringValue> wrapped;

    public MapStringStringView() {
        this(Maps.<String, StringValue>newLinkedHashMap());
    }

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    @Override
    protected Map<String, String> delegate() {
        return Maps.transformValues(wrapped, Functions.toStringFunction());
    }

    @Override
    public String put(String key, String value) {
        return put(key, new StringValue(value));
    }

    public String put(String key, StringValue value) {
        StringValue previous = wrapped.put(key, value);
        return previous == null ? null : previous.toString();
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> map) {
        standardPutAll(map);
    }
}
