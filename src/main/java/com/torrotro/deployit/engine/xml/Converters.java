package com.torrotro.deployit.engine.xml;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.joda.time.DateTime;

/**
 * Small helpers shared by the converters.
 */
public class Converters {

    public static String bool(boolean value) {
        return Boolean.toString(value);
    }

    /** An element with the value as text; empty when the value is null. */
    public static void writeNode(String name, String value, HierarchicalStreamWriter writer) {
        writer.startNode(name);
        if (value != null) {
            writer.setValue(value);
        }
        writer.endNode();
    }

    /** An element with the date in ISO 8601; none when the date is null. */
    public static void writeDate(String name, DateTime date, HierarchicalStreamWriter writer) {
        if (date != null) {
            writeNode(name, date.toString(), writer);
        }
    }
}
