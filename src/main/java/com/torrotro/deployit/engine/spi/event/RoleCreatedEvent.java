/*
 * Event with the name of a created role.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleCreatedEvent {

    private final String name;

    public RoleCreatedEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
