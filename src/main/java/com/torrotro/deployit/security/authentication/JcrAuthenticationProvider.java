/*
 * Authenticates Spring Security username/password requests against users stored in a Jackrabbit
 * JCR repository. authenticate reads the principal and credentials as strings and passes them to
 * doAuthentication. That method rejects a blank username, then, inside a JcrTemplate callback,
 * looks the user up through the session's UserManager and has validateCredentials compare the
 * stored hashed credentials with the supplied password. An AuthenticationFailureException raised
 * on that path is rethrown as a BadCredentialsException. On success a token is returned whose only
 * possible authority is ROLE_ADMIN, given to repository admins.
 */
package com.torrotro.deployit.security.authentication;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;

public class JcrAuthenticationProvider implements AuthenticationProvider {

	private static final Logger logger = LoggerFactory.getLogger(JcrAuthenticationProvider.class);

	@Autowired
	private JcrTemplate jcrTemplate;

	@Override
	public Authentication authenticate(Authentication token) throws AuthenticationException {
		logger.debug("Authenticating for Deployit: {}", token.getPrincipal());
		// Both principal and credentials must be non-null, since each is turned into a string with
		// toString.
		String username = token.getPrincipal().toString();
		String password = token.getCredentials().toString();
		return doAuthentication(username, password);
	}

	private Authentication doAuthentication(final String username, final String password) {
		// Null, empty and whitespace-only usernames are all rejected here, before any repository
		// session is opened.
		if (Strings.nullToEmpty(username).trim().isEmpty()) {
			throw new BadCredentialsException("Cannot authenticate with empty username");
		}
		try {
			logger.trace("Authenticating [{}]", username);
			return jcrTemplate.execute(new JcrCallback<Authentication>() {

				@Override
				public Authentication doInJcr(Session session) throws RepositoryException {
					// The cast requires the template's session to be a JackrabbitSession, the type
					// that exposes getUserManager.
					UserManager um = ((JackrabbitSession) session).getUserManager();
					// The found authorizable is cast to User, so the username must name a user
					// rather than another kind of authorizable.
					User authorizable = (User) um.getAuthorizable(username);
					if (authorizable == null) {
						throw new AuthenticationFailureException("User with username [%s] does not exist,", username);
					}

					Credentials credentials = authorizable.getCredentials();
					validateCredentials(credentials, username, password);
					// Non-admin users get an empty authority list; admins get just ROLE_ADMIN.
					List<GrantedAuthority> authorities = Lists.newArrayList();
					if (authorizable.isAdmin()) {
						authorities.add(new GrantedAuthorityImpl("ROLE_ADMIN"));
					}
					// The returned token carries the plain password as its credentials.
					return new UsernamePasswordAuthenticationToken(username, password, authorities);
				}
			});
		} catch (AuthenticationFailureException exc) {
			// Only AuthenticationFailureException is translated here, so a missing user, a wrong
			// password and a hashing failure all reach Spring Security as the same
			// BadCredentialsException, with the cause kept.
			throw new BadCredentialsException("Cannot authenticate " + username, exc);
		}
	}

	private void validateCredentials(Credentials credentials, String username, String password) {
		// Guava's checkState throws IllegalStateException when the stored credentials are not the
		// crypted kind, and that is not treated as a bad-credentials case.
		Preconditions.checkState(credentials instanceof CryptedSimpleCredentials, "Should have an instance of CryptedSimpleCredentials");
		try {
			// matches hashes the supplied plain password the way the stored credentials were
			// hashed and compares the results; a mismatch becomes an
			// AuthenticationFailureException.
			if (!((CryptedSimpleCredentials)credentials).matches(new SimpleCredentials(username, password.toCharArray()))) {
				throw new AuthenticationFailureException("Wrong credentials supplied for user [%s]", username);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new AuthenticationFailureException(e);
		} catch (UnsupportedEncodingException e) {
			throw new AuthenticationFailureException(e);
		}
	}

	@Override
	public boolean supports(Class<? extends Object> authentication) {
		// True when the given class is UsernamePasswordAuthenticationToken itself or one of its
		// supertypes.
		return authentication.isAssignableFrom(UsernamePasswordAuthenticationToken.class);
	}
}
