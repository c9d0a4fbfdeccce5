package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * A user; the password is only sent to the server, never back.
 */
@XStreamAlias("user")
public class User {

    private String username;

    private String password;

    private boolean admin;

    public User(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
