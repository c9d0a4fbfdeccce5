package com.torrotro.deployit.security;

/**
 * A user as held in the repository's user manager.
 */
public class JcrUser {

    private final String username;
    private final boolean admin;

    public JcrUser(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }
}
