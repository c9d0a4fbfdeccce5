/*
 * Gives upgrade code raw JCR access through the one session it is built with. read fetches a node
 * by absolute path, and findNodesByType queries configuration item nodes by their type property.
 * Both rethrow any RepositoryException as an unchecked RuntimeRepositoryException that names the
 * path or type, so callers handle no checked exceptions.
 */
package com.torrotro.deployit.upgrade;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrConstants;
import com.torrotro.deployit.jcr.RuntimeRepositoryException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.repository.RawRepository;

/**
 * Reads nodes in the session of the running upgrade.
 */
class RawRepositoryImpl implements RawRepository {

    private final Session session;

    RawRepositoryImpl(Session session) {
        this.session = session;
    }

    @Override
    public Node read(String absPath) {
        try {
            return session.getNode(absPath);
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException("Cannot read " + absPath, e);
        }
    }

    @Override
    public List<Node> findNodesByType(Type type) {
        try {
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // The type is bound as the $type variable instead of being pasted into the statement,
            // so its text is never parsed as query syntax; only the constant node type and
            // property names are spliced in.
            Query query = queryManager.createQuery("SELECT * FROM [" + JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME + "] WHERE ["
                    + JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME + "] = $type", Query.JCR_SQL2);
            query.bindValue("type", session.getValueFactory().createValue(type.toString()));
            List<Node> nodes = Lists.newArrayList();
            // Results are copied eagerly into a new list, so no matches give an empty list, never
            // null.
            for (NodeIterator it = query.execute().getNodes(); it.hasNext(); ) {
                nodes.add(it.nextNode());
            }
            return nodes;
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException("Cannot find nodes of type " + type, e);
        }
    }
}
