package com.torrotro.deployit.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.google.common.base.Functions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

/**
 * Collection<String> view over a collection of StringValues: reads give each element's text,
 * writes wrap the string, so changes go straight into the wrapped collection. Equality follows
 * the Set or List contract of the subclass.
 */
public abstract class AbstractStringView<C extends Collection<StringValue>> extends AbstractCollection<String> {

    private final C wrapped;

    public AbstractStringView(C wrapped) {
        this.wrapped = wrapped;
    }

    public C getWrapped() {
        return wrapped;
    }

    @Override
    public Iterator<String> iterator() {
        return Iterators.transform(wrapped.iterator(), Functions.toStringFunction());
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean add(String s) {
        return wrapped.add(new StringValue(s));
    }

    @Override
    public boolean contains(Object o) {
        return wrapped.contains(stringToStringValue(o));
    }

    @Override
    public boolean remove(Object o) {
        return wrapped.remove(stringToStringValue(o));
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    @Override
    public boolean equals(Object o) {
        return this instanceof Set ? o instanceof Set && Sets.newHashSet(this).equals(o) : o instanceof List && Lists.newArrayList(this).equals(o);
    }

    @Override
    public int hashCode() {
        return this instanceof Set ? Sets.newHashSet(this).hashCode() : Lists.newArrayList(this).hashCode();
    }

    protected Collection<StringValue> transformToStringValue(Collection<? extends String> c) {
        List<StringValue> values = Lists.newArrayList();
        for (String s : c) {
            values.add(new StringValue(s));
        }
        return values;
    }

    /** A String becomes a StringValue, so lookups compare with the wrapped elements. */
    protected Object stringToStringValue(Object o) {
        return o instanceof String ? new StringValue((String) o) : o;
    }
}
