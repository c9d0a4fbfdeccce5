/*
 * Stores configuration items as nodes in a JCR workspace and offers reading, searching, version
 * history and change operations over them. Each public operation hands a callback to the injected
 * JcrTemplate, which supplies the Session. Writes are expressed as a ChangeSet that the nested
 * ChangeSetExecutor applies in a fixed order (creates, create-or-updates, updates, moves, renames,
 * deletes), then saves and prunes the version histories of deleted nodes. Deletion first runs
 * ReferentialIntegrityChecker, which replays the same executor without saving, looks for
 * references still pointing at deleted nodes, and then discards the pending changes. Create, move,
 * rename, update and delete publish a matching event only after their changes are applied.
 */
package com.torrotro.deployit.repository;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.engine.spi.event.CiMovedEvent;
import com.torrotro.deployit.engine.spi.event.CiRenamedEvent;
import com.torrotro.deployit.engine.spi.event.CisCreatedEvent;
import com.torrotro.deployit.engine.spi.event.CisDeletedEvent;
import com.torrotro.deployit.engine.spi.event.CisUpdatedEvent;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.Tuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.NESTED;
import static com.torrotro.deployit.repository.JcrPathHelper.getAbsolutePathFromId;
import static com.torrotro.deployit.repository.JcrPathHelper.getIdFromAbsolutePath;
import static java.util.Collections.sort;

@Component
public class JcrRepositoryService implements RepositoryService {
    /**
     * Static, so the nested static classes below log through this same logger.
     */
    private static Logger logger = LoggerFactory.getLogger(JcrRepositoryService.class);

    private final JcrTemplate jcrTemplate;
    private final PasswordEncrypter passwordEncrypter;

    /**
     * Spring injects both collaborators; the PasswordEncrypter is handed on to every NodeReader
     * call, NodeWriter and nested callback so stored values are read and written through it.
     */
    @Autowired
    public JcrRepositoryService(JcrTemplate jcrTemplate, PasswordEncrypter passwordEncrypter) {
        this.jcrTemplate = jcrTemplate;
        this.passwordEncrypter = passwordEncrypter;
    }

    @Override
    public boolean exists(final String id) {
        logger.debug("Checking whether node {} exists.", id);
        // Only tests whether a node exists at the converted path; it does not check that the node
        // is a configuration item.
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(Session session) throws RepositoryException {
                return session.nodeExists(JcrPathHelper.getAbsolutePathFromId(id));
            }
        });
    }

    @Override
    public <T extends ConfigurationItem> T read(String id) {
        logger.debug("Reading node {}.", id);
        // Defaults to no work directory and the cached reading path.
        return read(id, null, true);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
        logger.debug("Reading node {} with workdir {}.", id, workDir);
        return read(id, workDir, true);
    }

    @Override
    public <T extends ConfigurationItem> T read(String id, boolean useCache) {
        return read(id, null, useCache);
    }

    /**
     * Core of the read overloads. With useCache false a fresh NodeReaderContext is built for this
     * call and passed to NodeReader; with true the overload without a context is used. A
     * PathNotFoundException from getNode is rethrown as NotFoundException carrying the requested
     * id, so callers do not get the JCR exception for a missing item.
     */
    @Override
    public <T extends ConfigurationItem> T read(final String id, final WorkDir workDir, final boolean useCache) {
        // Rejects a null id before any session work starts.
        checkNotNull(id, "id is null");
        return jcrTemplate.execute(new JcrCallback<T>() {
            @Override
            public T doInJcr(Session session) throws RepositoryException {
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                    if (useCache) {
                        return NodeReader.read(session, node, workDir, passwordEncrypter);
                    } else {
                        return NodeReader.read(session, node, workDir, new NodeReaderContext(), passwordEncrypter);
                    }
                } catch (PathNotFoundException exc) {
                    throw new NotFoundException(exc, "Repository entity [%s] not found", id);
                }
            }
        });
    }

    /**
     * The items are written through the ChangeSet first; if execute throws, no CisCreatedEvent is
     * published.
     */
    @Override
    public <T extends ConfigurationItem> void create(final T... entities) {
        ChangeSet changeset = new ChangeSet();
        changeset.setCreateCis(Lists.<ConfigurationItem>newArrayList(entities));
        execute(changeset);
        EventBusHolder.publish(new CisCreatedEvent(entities));
    }

    /**
     * Validation of the target id and of the type's root happens inside moveEntities; the event is
     * only published once the move has been saved.
     */
    @Override
    public <T extends ConfigurationItem> void move(T entity, String newId) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.addMoveCi(entity, newId);
        execute(changeSet);
        EventBusHolder.publish(new CiMovedEvent(entity, newId));
    }

    @Override
    public void rename(String id, String newName) {
        // The new name must be a single path segment, because renameEntities keeps the parent and
        // replaces only the last segment; a name containing a slash would place the item under a
        // different parent.
        checkArgument(newName.indexOf('/') == -1, "New name [%s] should not contain a /", newName);
        ChangeSet changeSet = new ChangeSet();
        changeSet.addRenameCi(id, newName);
        execute(changeSet);
        EventBusHolder.publish(new CiRenamedEvent(id, newName));
    }

    /**
     * Whether each item is created or updated is decided at execution time by node existence;
     * unlike create and update, no event is published here.
     */
    @Override
    public <T extends ConfigurationItem> void createOrUpdate(final T... entities) {
        ChangeSet changeSet = new ChangeSet();
        changeSet.createOrUpdate(Lists.<ConfigurationItem>newArrayList(entities));
        execute(changeSet);
    }

    @Override
    public <T extends ConfigurationItem> void update(final T... cis) {
        ChangeSet changeset = new ChangeSet();
        // The same list instance goes into the ChangeSet and into the CisUpdatedEvent.
        ArrayList<ConfigurationItem> updatedCis = Lists.<ConfigurationItem>newArrayList(cis);
        changeset.setUpdateCis(updatedCis);
        execute(changeset);
        EventBusHolder.publish(new CisUpdatedEvent(updatedCis));
    }

    /**
     * Integrity is checked in one session callback and the real delete runs in a second one, so a
     * delete that would leave dangling references fails before anything is saved.
     */
    @Override
    public void delete(final String... ids) {
        ChangeSet changeset = new ChangeSet();
        changeset.setDeleteCiIds(Lists.<String>newArrayList(ids));
        // Replays the whole change set without saving and throws ItemInUseException if any
        // property still points at a node being deleted.
        checkReferentialIntegrity(changeset);
        execute(changeset);
        EventBusHolder.publish(new CisDeletedEvent(ids));
    }

    /**
     * Applies any mix of operations in one ChangeSet with a single session save; publishes no
     * events.
     */
    @Override
    public void execute(final ChangeSet changeset) {
        jcrTemplate.execute(new ChangeSetExecutor(changeset, passwordEncrypter));
    }

    /**
     * Runs the change set as a dry run; nothing is saved, pending changes are discarded
     * afterwards.
     */
    @Override
    public void checkReferentialIntegrity(final ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        jcrTemplate.execute(new ReferentialIntegrityChecker(changeset, passwordEncrypter));

    }

    /**
     * Lists.transform returns a lazy view: apply runs each time an element is read, on entities
     * already loaded by listEntities, and only exposes each item's id and type.
     */
    @Override
    public List<ConfigurationItemData> list(final SearchParameters parameters) {
        logger.debug("Listing node IDs with parameters {}.", parameters);
        checkNotNull(parameters);
        List<ConfigurationItem> entities = listEntities(parameters);
        return Lists.transform(entities, new Function<ConfigurationItem, ConfigurationItemData>() {
            @Override
            public ConfigurationItemData apply(ConfigurationItem input) {
                return new ConfigurationItemData(input.getId(), input.getType());
            }
        });
    }

    /**
     * The query is built by SearchQueryBuilder from the parameters; results come back in the order
     * the query returns its rows.
     */
    @Override
    public <T extends ConfigurationItem> List<T> listEntities(final SearchParameters parameters) {
        logger.debug("Listing nodes with parameters {}.", parameters);
        checkNotNull(parameters, "parameters is null");
        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            @Override
            public List<T> doInJcr(Session session) throws RepositoryException {
                SearchQueryBuilder searchQueryBuilder = new SearchQueryBuilder(parameters);
                Query query = searchQueryBuilder.build(session);
                QueryResult queryResult = query.execute();
                return getOrderedEntities(parameters, session, queryResult);
            }
        });
    }

    /**
     * Reads each row's node into a full configuration item, with no work directory, keeping the
     * row order of the result.
     */
    private <T extends ConfigurationItem> List<T> getOrderedEntities(SearchParameters parameters, Session session, QueryResult queryResult) throws RepositoryException {
        List<T> items = newArrayList();

        // Read the nodes of the "ci" selector in the order of the query result
        RowIterator rowIterator = queryResult.getRows();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.nextRow();
            // Requires the query to declare a selector named "ci"; otherwise getNode on the row
            // throws RepositoryException.
            Node node = row.getNode("ci");

            T item = NodeReader.read(session, node, null, passwordEncrypter);
            items.add(item);
        }
        return items;
    }

    /**
     * Returns one item per stored version, oldest first along the line of descent that
     * getAllLinearVersions follows from the root version to the base version.
     */
    @Override
    public <T extends ConfigurationItem> List<T> getVersionHistory(final String id) {
        logger.debug("Retrieving version history for node {}.", id);
        return jcrTemplate.execute(new JcrCallback<List<T>>() {
            @Override
            public List<T> doInJcr(Session session) throws RepositoryException {
                List<T> items = newArrayList();

                VersionHistory history = session.getWorkspace().getVersionManager().getVersionHistory(JcrPathHelper.getAbsolutePathFromId(id));
                VersionIterator versions = history.getAllLinearVersions();

                while (versions.hasNext()) {
                    Version version = versions.nextVersion();

                    // The root version is created by JCR when the node becomes versionable and
                    // holds no snapshot of the item's properties, so it is skipped.
                    if (version.getName().equals("jcr:rootVersion")) {
                        continue;
                    }
                    Node node = version.getFrozenNode();
                    T item = NodeReader.read(session, node, null, passwordEncrypter);

                    // The frozen node lives under the version storage path, so the id read from it
                    // is replaced by the requested id.
                    item.setId(id);
                    items.add(item);
                }

                return items;
            }
        });
    }

    /**
     * Applies one ChangeSet inside a given session; used with commit by
     * JcrRepositoryService.execute and without commit by ReferentialIntegrityChecker.
     */
    private static class ChangeSetExecutor implements JcrCallback<Object> {
        private final ChangeSet changeset;
        private final PasswordEncrypter passwordEncrypter;

        ChangeSetExecutor(ChangeSet changeset, PasswordEncrypter passwordEncrypter) {
            checkNotNull(changeset);
            this.changeset = changeset;
            this.passwordEncrypter = passwordEncrypter;
        }

        @Override
        public Object doInJcr(Session session) throws RepositoryException {
            // The normal path: apply all changes, save, then prune obsolete version histories.
            execute(session, true /* commit */);
            return null;
        }

        /**
         * Creates run before updates and moves, so later steps in the same change set can address
         * newly created nodes; deletes run last and first collect the version histories of doomed
         * nodes. With autocommit false nothing is saved and the collected histories are dropped,
         * leaving the caller to discard the session's pending changes. A
         * ReferentialIntegrityException is rethrown as ItemInUseException naming every id in the
         * delete list, not just the referenced one.
         */
        public void execute(Session session, boolean autocommit) throws RepositoryException {
            try {
                createEntities(changeset.getCreateCis(), session);
                createOrUpdateEntities(changeset.getCreateOrUpdateCis(), session);
                updateEntities(changeset.getUpdateCis(), session);

                moveEntities(changeset.getMoveCis(), session);
                renameEntities(changeset.getRenameCis(), session);
                SortedMap<String, VersionHistory> versionHistories = deleteEntities(changeset.getDeleteCiIds(), session);

                if (autocommit) {
                    saveSession(session);
                    // Histories are pruned only after the save, when the deleted nodes no longer
                    // exist in the workspace.
                    removeVersionHistories(versionHistories);
                }
            } catch (ReferentialIntegrityException exc) {
                throw new ItemInUseException(exc,
                        "Cannot delete configuration items [%s] because one of the configuration items, or one of their children, is still being referenced",
                        Joiner.on(',').join(changeset.getDeleteCiIds()));
            }
        }

        /**
         * Splits by existence at the moment of the check, then creates before updating. Example:
         * for items A (node exists) and B (no node), B goes through createEntities and A through
         * updateEntities.
         */
        private void createOrUpdateEntities(List<ConfigurationItem> createOrUpdateCis, Session session) throws RepositoryException {
            List<ConfigurationItem> toBeCreated = Lists.newArrayList();
            List<ConfigurationItem> toBeUpdated = Lists.newArrayList();

            for (ConfigurationItem createOrUpdateCi : createOrUpdateCis) {
                if (!session.nodeExists(JcrPathHelper.getAbsolutePathFromId(createOrUpdateCi.getId()))) {
                    toBeCreated.add(createOrUpdateCi);
                } else {
                    toBeUpdated.add(createOrUpdateCi);
                }
            }
            createEntities(toBeCreated, session);
            updateEntities(toBeUpdated, session);
        }

        /**
         * Two passes: every node in the batch is added with its mixins and basic properties first,
         * and only when all of them exist does each NodeWriter do its full write, so a full write
         * can find any other node of the same batch.
         */
        private void createEntities(List<ConfigurationItem> entities, Session session) throws RepositoryException {
            if (!entities.isEmpty()) {
                logger.trace("Creating nodes...");
            }
            verifyEntitiesMeetCreationPreconditions(entities);
            // Sorts in place, which also reorders the list the caller passed in. Parents come
            // first: "Infrastructure/host" (1 slash) sorts before "Infrastructure/host/db" (2
            // slashes), and the parent must exist before addNode can create the child.
            sort(entities, new SortHierarchyComparator());

            // first, create all nodes and their mixins
            List<NodeWriter> writers = Lists.newArrayList();
            for (ConfigurationItem entity : entities) {
                Node node = createNode(entity, session);

                // write out properties of node which are safe to write out at creation time
                NodeWriter nodeWriter = new NodeWriter(session, entity, node, passwordEncrypter);
                nodeWriter.writeBasics();
                writers.add(nodeWriter);
            }

            // then write out all nodes
            writeEntities(writers);
        }

        /**
         * The id is used as a path relative to the root node. The path is validated for the type
         * before the node is added, and mixins are only set once the node is known to be new.
         */
        private Node createNode(ConfigurationItem entity, Session session) throws RepositoryException {
            validateNodeStoredInCorrectPath(entity.getId(), entity.getType(), session);
            logger.debug("Creating node {}.", entity.getId());
            Node node = session.getRootNode().addNode(entity.getId());
            // A same-name sibling gets an index above 1; for example, if a node already exists at
            // the id, the new one gets index 2, so it is removed again and the duplicate is
            // reported as ItemAlreadyExistsException.
            int index = node.getIndex();
            if (index != 1) {
                node.remove();
                throw new ItemAlreadyExistsException("A Configuration Item with ID [%s] already exists.", entity.getId());
            }
            setMixins(entity, node);
            return node;
        }

        /**
         * The nodes list is aligned by index with entities, so entity i is written into node i.
         */
        private void updateEntities(List<ConfigurationItem> entities, Session session) throws RepositoryException {
            if (!entities.isEmpty()) {
                logger.trace("Updating nodes...");
            }
            // Every node is looked up and checkpointed before the first write, so a missing id
            // fails the step before any node of this step is changed.
            List<Node> nodes = retrieveAndCheckpointNodesToBeUpdated(entities, session);
            for (int i = 0; i < entities.size(); i++) {
                updateNode(entities.get(i), nodes.get(i), session);
            }
        }

        /**
         * JCR checkpoint checks a node in and out again, creating a new version; here that records
         * the state before this update, which getVersionHistory later returns. Null items or ids
         * fail with NullPointerException.
         */
        private List<Node> retrieveAndCheckpointNodesToBeUpdated(List<ConfigurationItem> entities, Session session) throws RepositoryException {
            List<Node> nodes = Lists.newArrayList();

            for (ConfigurationItem entity : entities) {
                checkNotNull(entity, "entity is null");
                checkNotNull(entity.getId(), "id is null");

                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(entity.getId()));
                    checkpoint(node, session);
                    nodes.add(node);
                } catch (PathNotFoundException exc) {
                    // Unlike read, the PathNotFoundException is not attached as the cause.
                    throw new NotFoundException("Repository entity [%s] not found", entity.getId());
                }
            }
            return nodes;
        }

        private void updateNode(ConfigurationItem entity, Node node, Session session) throws RepositoryException {
            logger.debug("Updating node {}.", entity.getId());
            new NodeWriter(session, entity, node, passwordEncrypter).write();
        }

        /**
         * For each move: the target id must differ from the current one, any type other than
         * core.Directory must have a root rather than be NESTED, the target path must be valid for
         * the type, and the target must not exist yet.
         */
        private void moveEntities(List<Tuple<ConfigurationItem, String>> moveCis, Session session) throws RepositoryException {
            if (!moveCis.isEmpty()) {
                logger.debug("Moving nodes...");
            }
            for (Tuple<ConfigurationItem, String> moveCi : moveCis) {
                ConfigurationItem toBeMoved = moveCi.getA();
                String newId = moveCi.getB();
                checkArgument(!toBeMoved.getId().equals(newId), "Cannot move ci [%s] to same location", newId);
                // core.Directory may be moved regardless of its root; other types must not be nested
                if (!toBeMoved.getType().equals(Type.valueOf(Directory.class))) {
                    checkArgument(!DescriptorRegistry.getDescriptor(toBeMoved.getType()).getRoot().equals(NESTED), "Can only move 'rooted' cis [%s]", toBeMoved.getType());
                }
                // Example: a rooted type can only move to an id whose first segment is its own
                // root name, so moving it under another root fails here.
                validateNodeStoredInCorrectPath(newId, toBeMoved.getType(), session);
                moveNode(getAbsolutePathFromId(toBeMoved.getId()), getAbsolutePathFromId(newId), session);
            }
        }

        private void renameEntities(List<Tuple<String, String>> renameCis, Session session) throws RepositoryException {
            if (!renameCis.isEmpty()) {
                logger.trace("Renaming nodes...");
            }
            for (Tuple<String, String> renameCi : renameCis) {
                String oldId = renameCi.getA();
                // Keeps everything up to and including the last slash: "Infrastructure/dir/host"
                // renamed to "web" becomes "Infrastructure/dir/web". For an id with no slash,
                // lastIndexOf gives -1, the prefix is empty and the new id is just the new name.
                String newId = oldId.substring(0, oldId.lastIndexOf('/') + 1) + renameCi.getB();
                moveNode(getAbsolutePathFromId(oldId), getAbsolutePathFromId(newId), session);
            }
        }

        /**
         * Both arguments are absolute paths. Checking existence first reports a taken destination
         * as ItemAlreadyExistsException; the move itself stays pending until the session is saved.
         */
        private void moveNode(String fromId, String toId, Session session) throws RepositoryException {
            logger.debug("Moving/renaming node {} to {}", fromId, toId);
            if (session.nodeExists(toId)) {
                throw new ItemAlreadyExistsException("The destination id [%s] exists.", toId);
            }
            session.move(fromId, toId);
        }

        /**
         * Ids with no node are skipped silently. All nodes, with their whole subtrees, are
         * checkpointed and their histories collected before the first removal, since that needs
         * the nodes still present; removing a node then removes its descendants too.
         */
        private SortedMap<String, VersionHistory> deleteEntities(List<String> entityIds, Session session) throws RepositoryException {
            if (!entityIds.isEmpty()) {
                logger.trace("Deleting nodes...");
            }
            List<Node> nodes = retrieveNodesToBeDeleted(entityIds, session);
            // A TreeMap keyed by id, so histories are pruned in id order and a parent's id, being
            // a prefix, sorts before its descendants' ids; a repeated id keeps only the last
            // history put.
            SortedMap<String, VersionHistory> versionHistories = Maps.newTreeMap();
            for (Node node : nodes) {
                checkpointAndRetrieveVersionHistories(node, session, versionHistories);
            }

            for (Node node : nodes) {
                logger.debug("Deleting node {}.", getIdFromAbsolutePath(node.getPath()));
                node.remove();
            }

            return versionHistories;
        }

        /**
         * Deleting an id that has no node is a no-op; a null id fails with NullPointerException.
         */
        private List<Node> retrieveNodesToBeDeleted(List<String> ids, Session session) throws RepositoryException {
            List<Node> nodes = Lists.newArrayList();
            for (String id : ids) {
                checkNotNull(id, "id is null");
                logger.trace("Retrieving node {} to delete it.", id);
                try {
                    Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(id));
                    nodes.add(node);
                } catch (PathNotFoundException ignored) {
                }
            }
            return nodes;
        }

        /**
         * Depth-first over the node and every descendant; each one is checkpointed and its history
         * stored under its id, so every descendant must be versionable, as checkpoint and
         * getVersionHistory require.
         */
        private void checkpointAndRetrieveVersionHistories(Node node, Session session, SortedMap<String, VersionHistory> all) throws RepositoryException {
            checkpoint(node, session);
            String id = getIdFromAbsolutePath(node.getPath());
            logger.trace("Retrieving version history for node {} to delete it.", id);
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(node.getPath());
            all.put(id, versionHistory);
            NodeIterator nodes = node.getNodes();
            while (nodes.hasNext()) {
                Node each = nodes.nextNode();
                checkpointAndRetrieveVersionHistories(each, session, all);
            }
        }

        /**
         * Takes the node's absolute path; the node stays checked out afterwards, so it can still
         * be changed or removed in this session.
         */
        private void checkpoint(Node node, Session session) throws RepositoryException {
            logger.trace("Checkpointing node {}.", getIdFromAbsolutePath(node.getPath()));
            VersionManager versionManager = session.getWorkspace().getVersionManager();
            versionManager.checkpoint(node.getPath());
        }

        private void saveSession(Session session) throws RepositoryException {
            logger.trace("Committing JCR session");
            session.save();
        }

        /**
         * Runs only after the save; see the key ordering note where the map is built.
         */
        private void removeVersionHistories(SortedMap<String, VersionHistory> versionHistories) throws RepositoryException {
            logger.trace("Removing version histories that have become obsolete because their corresponding nodes or one of their ancestors was deleted.");
            for (Map.Entry<String, VersionHistory> entry : versionHistories.entrySet()) {
                removeVersionHistory(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Removes every version except the root version, which JCR does not allow to be removed
         * through removeVersion.
         */
        private void removeVersionHistory(String id, VersionHistory versionHistory) throws RepositoryException {
            logger.debug("Removing version history for node {}.", id);
            VersionIterator allVersions = versionHistory.getAllVersions();
            while (allVersions.hasNext()) {
                Version version = allVersions.nextVersion();
                if (!version.getName().equals("jcr:rootVersion")) {
                    logger.trace("Removing version {} from version history for node {}.", version.getName(), id);
                    versionHistory.removeVersion(version.getName());
                }
            }
        }

        /**
         * Indexes in the messages refer to the list order before the hierarchy sort. A
         * SourceArtifact must carry a file to be created.
         */
        private void verifyEntitiesMeetCreationPreconditions(List<ConfigurationItem> cis) {
            for (int i = 0; i < cis.size(); i++) {
                ConfigurationItem ci = cis.get(i);
                checkNotNull(ci, "ci at index %s is null.", i);
                checkNotNull(ci.getId(), "ci at index %s has null id.", i);
                if (ci instanceof SourceArtifact) {
                    checkArgument(((SourceArtifact) ci).getFile() != null, "Artifact %s should have file", ci.getId());
                }
            }
        }

        /**
         * Enforces where a type may live. The type must be registered. A core.Directory needs at
         * least two segments, with the first being any root node name. A rooted type's first
         * segment must be its own root name. A NESTED type needs at least three segments and an
         * existing configuration-item parent that may contain it, through either direction of
         * containment.
         */
        private void validateNodeStoredInCorrectPath(String id, Type type, Session session) throws RepositoryException {
            checkArgument(DescriptorRegistry.exists(type), "Unknown configuration item type %s", type);
            Descriptor desc = DescriptorRegistry.getDescriptor(type);
            // Example: "Infrastructure/host/db" splits into three elements, so it meets the nested
            // minimum, while "Environments/dev" has two.
            String[] pathElements = id.split("/");

            //first check if it is of type core.Directory because those are special
            if (desc.isAssignableTo(Directory.class)) {
                //should have at least two path elements
                checkArgument(pathElements.length >= 2, "A core.Directory must be stored under a Root node, not under %s.", id);

                // Any root's node name is accepted here, not only one tied to the Directory type.
                for (ConfigurationItemRoot configurationItemRoot : ConfigurationItemRoot.values()) {
                    if (configurationItemRoot.getRootNodeName().equals(pathElements[0])) {
                        return;
                    }
                }

                throw new IncorrectArgumentException("A core.Directory must be stured under a valid Root node, not under %s.", id);

                //next check if it is a top level ci or not
            } else if (desc.getRoot() != NESTED) {
                // Example: a type whose root node name is "Environments" may be stored at
                // "Environments/dev" but not at "Infrastructure/dev".
                checkArgument(pathElements[0].equals(desc.getRoot().getRootNodeName()), "Configuration item of type %s cannot be stored at %s. It should be stored under %s", type, id, desc.getRoot().getRootNodeName());
                return;
                //in case it is a nested ci, some extra checking needs to be done.
            } else {
                //should have at least three path elements
                checkArgument(pathElements.length >= 3, "Configuration item of type %s cannot be stored at %s. It should be stored under a valid parent node", type, id);
                // Drops the last segment: "Infrastructure/host/db" gives parent
                // "Infrastructure/host".
                String parentId = id.substring(0, id.lastIndexOf('/'));
                //check if parent node exists
                Node parentNode = session.nodeExists(JcrPathHelper.getAbsolutePathFromId(parentId)) ? session.getNode(JcrPathHelper.getAbsolutePathFromId(parentId)) : null;
                checkArgument(parentNode != null, "Configuration item of type %s cannot be stored at %s. The parent does not exist", type, id);
                //check if parent node is correct node type
                checkArgument(parentNode.isNodeType("deployit:configurationItem"), "Configuration item of type %s cannot be stored at %s. The parent is not a configuration item", type, id);
                //check if parent node has correct type in descriptor
                String parentTypeName = parentNode.getProperty("$configuration.item.type").getString();

                Descriptor parentDescriptor = DescriptorRegistry.getDescriptor(parentTypeName);

                //the ci itself has a containment property of kind CI that references the parent's type
                for (PropertyDescriptor aPD : desc.getPropertyDescriptors()) {
                    if (aPD.getKind() == PropertyKind.CI && aPD.isAsContainment() && parentDescriptor.isAssignableTo(aPD.getReferencedType())) {
                        return;
                    }
                }

                //the parent has a containment property of kind SET_OF_CI that can hold this ci's type
                for (PropertyDescriptor aPD : parentDescriptor.getPropertyDescriptors()) {
                    if (aPD.getKind() == PropertyKind.SET_OF_CI && aPD.isAsContainment() && desc.isAssignableTo(aPD.getReferencedType())) {
                        return;
                    }
                }

                throw new IncorrectArgumentException("Configuration item of type %s cannot be stored at %s. The parent cannot contain configuration items of this type", type, id);
            }
        }


        /**
         * Every configuration item is made referenceable, so other nodes can point at it and
         * getReferences can find them, and versionable, which checkpoint and getVersionHistory
         * need. Artifacts also get the artifact mixin. The names use JCR's expanded
         * {namespace}local form.
         */
        private void setMixins(ConfigurationItem entity, Node node) throws RepositoryException {
            if (entity instanceof Artifact) {
                node.addMixin("deployit:artifact");
                node.addMixin("deployit:configurationItem");
            } else {
                node.addMixin("deployit:configurationItem");
            }
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}referenceable");
            node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        }

        /**
         * Full writes run in the hierarchy-sorted order of the writers list.
         */
        private void writeEntities(List<NodeWriter> writers) throws RepositoryException {
            for (NodeWriter writer : writers) {
                writer.write();
            }
        }


    }


    /**
     * Orders items by the number of slashes in their ids, fewer first. Ties compare as equal, and
     * Collections.sort is stable, so items at the same depth keep their input order.
     */
    private static class SortHierarchyComparator implements Comparator<ConfigurationItem> {
        @Override
        public int compare(ConfigurationItem o1, ConfigurationItem o2) {
            int nrSlashes1 = StringUtils.countOccurrencesOf(o1.getId(), "/");
            int nrSlashes2 = StringUtils.countOccurrencesOf(o2.getId(), "/");
            return nrSlashes1 - nrSlashes2;
        }
    }

    /**
     * Dry-run check for a ChangeSet: rejects creates whose node already exists, records every
     * reference to nodes to be deleted, applies the whole change set in the session without
     * saving, then checks whether any recorded reference still holds the deleted node's
     * identifier. The session's pending changes are discarded in the finally block even when the
     * check throws.
     */
    private static class ReferentialIntegrityChecker implements JcrCallback<Object> {
        private final ChangeSet changeset;
        private final PasswordEncrypter passwordEncrypter;

        ReferentialIntegrityChecker(ChangeSet changeset, PasswordEncrypter passwordEncrypter) {
            checkNotNull(changeset);
            this.changeset = changeset;
            this.passwordEncrypter = passwordEncrypter;
        }

        @Override
        public Object doInJcr(Session session) throws RepositoryException {
            checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(session);

            Multimap<String, PropertyRef> deletedEntityRefs = findReferencesToDeletedNodes(session);

            ChangeSetExecutor changeSetExecutor = new ChangeSetExecutor(changeset, passwordEncrypter);
            // Errors from applying the change set, such as a bad path or a missing node to update,
            // are thrown from here directly.
            changeSetExecutor.execute(session, false /* commit */);

            try {
                checkForRemainingReferencesToDeletedNodes(deletedEntityRefs, session);
            } finally {
                // refresh(false) drops every unsaved change in the session, so the dry run leaves
                // no pending changes behind.
                session.refresh(false);
            }
            return null;
        }

        /**
         * Only the plain create list is checked; create-or-update items are allowed to exist.
         */
        private void checkIfAnyOfTheEntitiesToBeCreatedAlreadyExists(Session session) throws RepositoryException {
            for (ConfigurationItem entity : changeset.getCreateCis()) {
                if (session.nodeExists(JcrPathHelper.getAbsolutePathFromId(entity.getId()))) {
                    throw new ItemAlreadyExistsException("Repository entity %s already exists", entity.getId());
                }
            }
        }

        /**
         * Keys are delete ids; each value records the path of the node owning the referring
         * property, the property name and the deleted node's identifier. Ids with no node are
         * skipped, and one id may have many references.
         */
        private Multimap<String, PropertyRef> findReferencesToDeletedNodes(Session session) throws RepositoryException {
            Multimap<String, PropertyRef> multimap = ArrayListMultimap.create();
            for (String deleteNodeId : changeset.getDeleteCiIds()) {
                if (!session.nodeExists(getAbsolutePathFromId(deleteNodeId))) {
                    continue;
                }
                // Collect the references while the node still exists
                Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(deleteNodeId));
                PropertyIterator references = node.getReferences();
                while (references.hasNext()) {
                    Property property = references.nextProperty();
                    Node parent = property.getParent();
                    multimap.put(deleteNodeId, new PropertyRef(parent.getPath(), property.getName(), node.getIdentifier()));
                }
            }
            return multimap;
        }

        /**
         * A reference only counts if, after the dry run, its owning node still exists, still has
         * the property, and one value still equals the deleted node's identifier. Example: if host
         * H is referenced by item D and the same change set also deletes D, or rewrites D's
         * property to point elsewhere, no error is raised; if D is untouched, ItemInUseException
         * names H and D's path.
         */
        private void checkForRemainingReferencesToDeletedNodes(Multimap<String, PropertyRef> deletedEntityRefs, Session session) throws RepositoryException {
            for (String deleteNodeId : deletedEntityRefs.keySet()) {
                for (PropertyRef propertyRef : deletedEntityRefs.get(deleteNodeId)) {
                    if (session.nodeExists(propertyRef.owningNode)) {
                        Node owningNode = session.getNode(propertyRef.owningNode);
                        if (owningNode.hasProperty(propertyRef.property)) {
                            Property property = owningNode.getProperty(propertyRef.property);
                            // Handles both single- and multi-valued properties by comparing each
                            // value's string form with the identifier.
                            Value[] values = property.isMultiple() ? property.getValues() : new Value[] {property.getValue()};
                            for (Value value : values) {
                                if (value.getString().equals(propertyRef.uuidOfReferencedNode)) {
                                    throw new ItemInUseException("Repository entity %s is still referenced by %s", deleteNodeId, propertyRef.owningNode);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Value holder for one recorded reference; ReferentialIntegrityChecker reads its fields
     * directly.
     */
    private static class PropertyRef {
        private String owningNode;
        private String property;
        private String uuidOfReferencedNode;

        PropertyRef(String owningNode, String property, String uuidOfReferencedNode) {
            this.owningNode = owningNode;
            this.property = property;
            this.uuidOfReferencedNode = uuidOfReferencedNode;
        }
    }

}
