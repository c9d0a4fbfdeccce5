/*
 * Event holding the renamed item's id and its new name, both fixed when it is built.
 */
package com.torrotro.deployit.engine.spi.event;

/**
 * Published after a configuration item was renamed.
 */
public class CiRenamedEvent {

    private final String id;
    private final String newName;

    public CiRenamedEvent(String id, String newName) {
        this.id = id;
        this.newName = newName;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }
}
