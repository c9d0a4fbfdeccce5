/*
 * Event naming a principal and the role taken from it, both fixed when it is built.
 */
package com.torrotro.deployit.engine.spi.event;

public class PrincipalRoleAssignmentDeletedEvent {

    private final String principal;
    private final String role;

    public PrincipalRoleAssignmentDeletedEvent(String principal, String role) {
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
