/*
 * Static helpers over JCR nodes. A map is stored as a multi-valued string property of "key=value"
 * entries: writeMap builds those strings and readMap splits them. The optional getters return null
 * when a property is absent, while the plain getters leave that case to the repository.
 */
package com.torrotro.deployit.jcr;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import com.google.common.collect.Maps;

import org.joda.time.DateTime;

/**
 * Helpers for reading and writing node properties. A map is stored as a multi-valued property of
 * "key=value" entries.
 */
public final class JcrUtils {

    private JcrUtils() {
    }

    public static Map<String, String> readMap(Property property) throws RepositoryException {
        // A HashMap does not keep the stored entry order.
        Map<String, String> map = Maps.newHashMap();
        for (Value value : property.getValues()) {
            String entry = value.getString();
            int separator = entry.indexOf('=');
            // The split is made at the first '=', so "a=b=c" gives key "a" and value "b=c"; with
            // no '=', indexOf returns -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            map.put(entry.substring(0, separator), entry.substring(separator + 1));
        }
        return map;
    }

    public static void writeMap(Node node, String propertyName, Map<String, String> map) throws RepositoryException {
        String[] entries = new String[map.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            entries[i++] = entry.getKey() + "=" + entry.getValue();
        }
        node.setProperty(propertyName, entries);
    }

    public static String getProperty(Node node, String propertyName) throws RepositoryException {
        return node.getProperty(propertyName).getString();
    }

    public static String getOptionalProperty(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? node.getProperty(propertyName).getString() : null;
    }

    public static int getIntegerProperty(Node node, String propertyName) throws RepositoryException {
        // The stored long is narrowed to int, so a value outside the int range wraps around.
        return (int) node.getProperty(propertyName).getLong();
    }

    public static DateTime getDate(Node node, String propertyName) throws RepositoryException {
        return node.hasProperty(propertyName) ? new DateTime(node.getProperty(propertyName).getDate()) : null;
    }

    public static Node getOrCreateChild(Node node, String name) throws RepositoryException {
        // Reuses the child if one of that name exists, otherwise adds one, so repeated calls never
        // add a second child.
        return node.hasNode(name) ? node.getNode(name) : node.addNode(name);
    }
}
