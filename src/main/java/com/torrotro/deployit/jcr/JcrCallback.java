package com.torrotro.deployit.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Work done in a JCR session by {@link JcrTemplate#execute(JcrCallback)}.
 */
public interface JcrCallback<T> {
    T doInJcr(Session session) throws RepositoryException;
}
