/*
 * Builds an XML comparison of configuration items from a map of property name to values. Each map
 * entry becomes one property element, with the name as an attribute and each value as a value
 * element, in the map's iteration order.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * The properties in which configuration items differ: per property the value of each item, the reference first.
 */
@XStreamAlias("comparison")
public class Comparison {

    @XStreamImplicit
    private List<Difference> differences = Lists.newArrayList();

    /**
     * Keeps each value list itself, so later changes to those lists show in the result; an empty
     * map gives no differences.
     */
    public static Comparison from(Map<String, List<String>> differences) {
        Comparison comparison = new Comparison();
        for (Map.Entry<String, List<String>> entry : differences.entrySet()) {
            comparison.differences.add(new Difference(entry.getKey(), entry.getValue()));
        }
        return comparison;
    }

    @Override
    public String toString() {
        // Read from XML without property elements, the implicit list can be null.
        return differences == null ? "[]" : differences.toString();
    }

    @XStreamAlias("property")
    public static class Difference {

        @XStreamAsAttribute
        private String name;

        @XStreamImplicit(itemFieldName = "value")
        private List<String> values;

        public Difference(String name, List<String> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            // E.g. name port with values 8080 and 9090 gives port[8080, 9090].
            return name + values;
        }
    }
}
