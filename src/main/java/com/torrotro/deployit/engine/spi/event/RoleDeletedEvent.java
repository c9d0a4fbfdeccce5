/*
 * Event with the name of a deleted role.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleDeletedEvent {

    private final String name;

    public RoleDeletedEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
