/*
 * Event naming a principal and the role newly assigned to it, both fixed when it is built.
 */
package com.torrotro.deployit.engine.spi.event;

public class PrincipalRoleAssignmentCreatedEvent {

    private final String principal;
    private final String role;

    public PrincipalRoleAssignmentCreatedEvent(String principal, String role) {
        this.principal = principal;
        this.role = role;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getRole() {
        return role;
    }
}
