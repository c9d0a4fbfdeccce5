package com.torrotro.deployit.server.api.importer;

/**
 * Attributes an importer keeps between the steps of one import.
 */
public interface ImportingContext {

    void setAttribute(String name, Object value);

    Object getAttribute(String name);
}
