/*
 * Exposes user management through UserProxy by passing each call to the injected UserService and
 * turning the result into a response from ResponseFactory. Create and password change first
 * compare the URL username with any username in the request body. Responses that return a user are
 * built from only its username and admin flag.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.UserProxy;
import com.torrotro.deployit.core.api.dto.User;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.security.JcrUser;
import com.torrotro.deployit.security.UserService;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class UserResource implements UserProxy {
    private static final Logger logger = LoggerFactory.getLogger(UserResource.class);

    /**
     * Injected by Spring, and every endpoint calls it, so the controller cannot serve requests
     * before injection.
     */
    @Autowired
    UserService userService;

    @Override
    public Response create(String username, User user) {
        // Runs before anything is stored, so a mismatched username aborts with
        // IllegalArgumentException and no user is created.
        sanityCheckUser(username, user);
        logger.debug("Creating user {}", username);
        userService.create(username, user.getPassword());

        // To have an echo whether the user really exists
        JcrUser createdUser = userService.read(username);
        logger.debug("Created user {}", createdUser.getUsername());
        return ResponseFactory.created(new User(createdUser.getUsername(), createdUser.isAdmin())).build();
    }

    @Override
    public Response read(String username) {
        JcrUser user = userService.read(username);
        return ResponseFactory.ok(new User(user.getUsername(), user.isAdmin())).build();
    }

    @Override
    public Response modifyPassword(String username, User user) {
        // Same check as in create, so a password change cannot be aimed at one user while the body
        // names another.
        sanityCheckUser(username, user);
        userService.modifyPassword(username, user.getPassword());
        return ResponseFactory.noContent().build();
    }

    @Override
    public Response delete(String username) {
        userService.delete(username);
        return ResponseFactory.noContent().build();
    }

    // If the user object has a username set, use it to check it corresponds to the one from the request URL.
    private void sanityCheckUser(String username, User user) {
        // A body without a username passes. For example, URL "bob" with body username "alice"
        // throws, while body username null or "bob" continues.
        if (user.getUsername() != null && !user.getUsername().equals(username)) {
            throw new IllegalArgumentException("Username in URL is " + username + " but username in POST data is " + user.getUsername());
        }
    }
}
