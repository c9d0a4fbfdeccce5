/*
 * Creates users, reads them, changes their passwords and deletes them through the Jackrabbit
 * UserManager of the session that JcrTemplate hands to each callback. Each write runs in its own
 * callback and saves the session at its end. Methods that name an existing user look it up through
 * getUser, which turns an absent user into NotFoundException. The session must be a
 * JackrabbitSession, since userManager casts it.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the users in Jackrabbit's UserManager, where JcrAuthenticationProvider checks them.
 */
@Component
public class UserService {

    private final JcrTemplate jcrTemplate;

    @Autowired
    public UserService(JcrTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    public void create(final String username, final String password) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                userManager(session).createUser(username, password);
                // Each write ends with a save so its change is stored before the callback returns.
                session.save();
                return null;
            }
        });
    }

    public JcrUser read(final String username) {
        return jcrTemplate.execute(new JcrCallback<JcrUser>() {
            @Override
            public JcrUser doInJcr(Session session) throws RepositoryException {
                User user = getUser(session, username);
                // Copies only the id and the admin flag out of the session-bound User into a
                // JcrUser.
                return new JcrUser(user.getID(), user.isAdmin());
            }
        });
    }

    public void modifyPassword(final String username, final String newPassword) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                getUser(session, username).changePassword(newPassword);
                session.save();
                return null;
            }
        });
    }

    public void delete(final String username) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                getUser(session, username).remove();
                session.save();
                return null;
            }
        });
    }

    private static User getUser(Session session, String username) throws RepositoryException {
        // Groups share the namespace; only users count here.
        User user = userManager(session).getAuthorizable(username, User.class);
        // A null result becomes NotFoundException, so read, modifyPassword and delete all fail the
        // same way on an unknown username.
        if (user == null) {
            throw new NotFoundException("User [%s] does not exist", username);
        }
        return user;
    }

    private static UserManager userManager(Session session) throws RepositoryException {
        // A session that is not a JackrabbitSession makes this cast throw ClassCastException.
        return ((JackrabbitSession) session).getUserManager();
    }
}
