/*
 * Event with a role's old name and its new name, both fixed when it is built.
 */
package com.torrotro.deployit.engine.spi.event;

public class RoleRenamedEvent {

    private final String name;
    private final String newName;

    public RoleRenamedEvent(String name, String newName) {
        this.name = name;
        this.newName = newName;
    }

    public String getName() {
        return name;
    }

    public String getNewName() {
        return newName;
    }
}
