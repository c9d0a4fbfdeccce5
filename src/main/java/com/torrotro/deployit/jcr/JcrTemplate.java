/*
 * Runs repository work for the calling thread inside a JCR session. A session bound to the thread
 * by login() is reused by execute() for as long as it is live. Without one, execute() logs in with
 * the configured admin credentials for that single callback and logs out afterwards. logout() ends
 * and unbinds the thread's session, and isLoggedIn() checks it. JCR checked exceptions are turned
 * into the application's unchecked exceptions.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.DeployitConfiguration;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.authentication.AuthenticationFailureException;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTemplate {

    private final Repository repository;

    /**
     * One session per thread. It is set by login, cleared by logout, and read by execute and
     * isLoggedIn. Because the field is static, every JcrTemplate instance on the same thread
     * shares it.
     */
    private static final ThreadLocal<Session> SESSION_STORE = new ThreadLocal<Session>();

    private static final Logger logger = LoggerFactory.getLogger(JcrTemplate.class);

    @Autowired
    public JcrTemplate(Repository repository) {
        this.repository = repository;
    }

    public final <T> T execute(JcrCallback<T> callback) throws RuntimeRepositoryException {
        boolean createNewSession = false;
        Session session = SESSION_STORE.get();
        if (session == null) {
            logger.debug("Did not find an existing session, creating a session for one JCR request.");
            createNewSession = true;
        } else if (!session.isLive()) {
            logger.debug("Existing session is no longer live, creating a session for one JCR request.");
            createNewSession = true;
        }

        // The temporary session is never stored in SESSION_STORE, so each execute call without a
        // bound session logs in again.
        if (createNewSession) {
            try {
                SimpleCredentials credentials = new SimpleCredentials("admin", DeployitConfiguration.getInstance().getAdminPassword().toCharArray());
                session = repository.login(credentials);
                try {
                    return callback.doInJcr(session);
                } finally {
                    // Runs even when the callback throws, so the temporary session is logged out
                    // on every path out of the callback.
                    session.logout();
                }
            } catch (AccessDeniedException ade) {
                throw PermissionDeniedException.withMessage("Failed to complete your request.", ade);
            } catch (LoginException le) {
                throw new AuthenticationFailureException(le, "Incorrect credentials for user %s, did you forget to update the password in the deployit configuration file?", "admin");
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            }
        } else {
            try {
                // The bound session is not logged out here, because its lifetime belongs to login
                // and logout. Only RepositoryException is wrapped on this path.
                return callback.doInJcr(session);
            } catch (RepositoryException e) {
                throw new RuntimeRepositoryException(e.toString(), e);
            }
        }
    }

    /**
     * Login the admin into the {@link Session}
     */
    public void login() {
        Credentials cred = new SimpleCredentials("admin", DeployitConfiguration.getInstance().getAdminPassword().toCharArray());
        try {
            Session session = repository.login(cred);
            // Replaces whatever session was bound to this thread before.
            SESSION_STORE.set(session);
        } catch (AccessDeniedException ade) {
            throw PermissionDeniedException.withMessage("Failed to complete your request.", ade);
        } catch (LoginException le) {
            throw new AuthenticationFailureException(le, "Couldn't login to the repository", le);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e.toString(), e);
        }
    }

    public boolean isLoggedIn() {
        return SESSION_STORE.get() != null && SESSION_STORE.get().isLive();
    }

    /**
     * Logs out the {@link Session}
     */
    public void logout() {
        if (SESSION_STORE.get() == null) {
            // The new exception is logged only for its stack trace, which shows where the extra
            // call came from.
            logger.warn("Superfluous logout call found.", new RuntimeException());
            return;
        }

        SESSION_STORE.get().logout();
        // Unbinding makes later execute calls on this thread fall back to a session per request.
        SESSION_STORE.remove();
    }
}
