package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * Turns what a script passes into the server's types.
 */
public class ObjectFactory {

    /** The type of the given name, e.g. "udm.Environment". */
    public static Type toType(String typeName) {
        return Type.valueOf(typeName);
    }
}
