package com.torrotro.deployit.security.authentication;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The server keeps no sessions (HTTP Basic on each request), so forgetting the user clears the current security
 * context; the client stops sending its credentials.
 */
public class RememberMe {

    public static void forgetMe() {
        SecurityContextHolder.clearContext();
    }
}
