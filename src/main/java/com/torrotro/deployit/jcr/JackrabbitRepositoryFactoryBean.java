/*
 * Starts the Jackrabbit repository as a Spring factory bean and, on first start, lays out the node
 * types and nodes the server expects. afterPropertiesSet builds the repository from the
 * configuration resource and home directory, then checks for the deployit namespace. If the
 * namespace is missing, it registers the namespace, the mixin types, the four configuration item
 * roots, the tasks and configuration nodes, a read grant for everyone on the root, and the version
 * record. homeDir and configuration must be set before startup. autoInitialize decides whether a
 * missing home directory or an uninitialized repository is set up or rejected. getObject returns
 * the single repository, and destroy shuts it down.
 */
package com.torrotro.deployit.jcr;

import com.google.common.io.Closeables;
import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.internal.Root;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.NodeTypeTemplate;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

import static com.torrotro.deployit.jcr.JcrConstants.*;

/**
 * Starts and stops the JCR repository by wrapping it inside a Spring enabled FactoryBean.
 */
public class JackrabbitRepositoryFactoryBean implements InitializingBean, FactoryBean<Repository>, DisposableBean {

    private Resource homeDir;
    private Resource configuration;
    private JackrabbitRepository repository;
    /**
     * Defaults to false, so a missing home dir or a missing namespace fails startup.
     */
    private boolean autoInitialize;


    public void afterPropertiesSet() throws IOException, RepositoryException {
        logger.info("Starting JCR repository");
        InputStream configurationStream = configuration.getInputStream();
        try {
            InputSource configurationInputSource = new InputSource(configurationStream);
            File homeDirFile = homeDir.getFile();
            // With autoInitialize false, a missing home dir stops startup here. With it true,
            // repository creation goes ahead on the missing path.
            if (!homeDirFile.exists() && !autoInitialize) {
                throw new RepositoryException("Jackrabbit home dir " + homeDirFile + " does not exist. Please run the Deployit server with -setup -reinitialize to reinitialize the Deployit repository.");
            }
            RepositoryConfig repositoryConfig = RepositoryConfig.create(configurationInputSource, homeDirFile.getAbsolutePath());
            repository = RepositoryImpl.create(repositoryConfig);
        } finally {
            // The configuration stream is closed whether or not creation succeeded, and any
            // IOException from closing is ignored.
            Closeables.closeQuietly(configurationStream);
        }

        // initialize the repository
        try {
            initializeJcrRepository();
        } catch (RuntimeException e) {
            // destroy is not called for a bean that failed to start, so the repository and its
            // home dir are released here.
            repository.shutdown();
            throw e;
        }
        logger.debug("Started JCR repository");
    }

    private void initializeJcrRepository() {
        new JcrTemplate(repository).execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                NamespaceRegistry namespaceRegistry = session.getWorkspace().getNamespaceRegistry();

                try {
                    // throws NamespaceException if the name does not yet exist
                    namespaceRegistry.getURI(DEPLOYIT_NAMESPACE_PREFIX);
                    // nothing to do if already registered
                } catch (NamespaceException exc) {
                    // The registered namespace is the marker of an initialized repository; without
                    // it, the repository is set up only if autoInitialize allows it.
                    if (!autoInitialize) {
                        throw new RepositoryException("The Deployit repository has not been initialized. Please run the Deployit server with -setup -reinitialize to reinitialize the Deployit repository.");
                    }
                    logger.info("Initializing JCR repository");

                    // Registered first because every node type name created below uses the
                    // deployit prefix.
                    namespaceRegistry.registerNamespace(DEPLOYIT_NAMESPACE_PREFIX, DEPLOYIT_NAMESPACE_URI);

                    NodeTypeManager typeManager = session.getWorkspace().getNodeTypeManager();
                    // configuration item
                    createMixinNodeType(typeManager, CONFIGURATION_ITEM_NODETYPE_NAME);

                    // artifact
                    createMixinNodeType(typeManager, ARTIFACT_NODETYPE_NAME);

                    // Roots
                    createRoot(session, Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName());
                    // Each root gets the configuration item mixin, so that mixin must be
                    // registered before the first createRoot call.
                    createRoot(session, Metadata.ConfigurationItemRoot.INFRASTRUCTURE.getRootNodeName());
                    createRoot(session, Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName());
                    createRoot(session, Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName());

                    // task
                    createMixinNodeType(typeManager, TASK_NODETYPE_NAME);

                    // step
                    createMixinNodeType(typeManager, STEP_NODETYPE_NAME);

                    // tasks node
                    createNode(session, TASKS_NODE_NAME);

                    // configuration
                    createMixinNodeType(typeManager, CONFIGURATION_NODETYPE_NAME);

                    // configuration nodes
                    createNode(session, CONFIGURATION_NODE_NAME, CONFIGURATION_NODETYPE_NAME);
                    // The name is a relative path under $configuration, so the configuration node
                    // must already exist. The same holds for the roles and role assignments nodes
                    // below.
                    createNode(session, SECURITY_NODE_NAME);
                    createNode(session, ROLES_NODE_NAME);
                    createNode(session, ROLE_ASSIGNMENTS_NODE_NAME);

                    // Access control changes are transient, so this grant is persisted by the save
                    // in setRepoVersion that follows.
                    setAccessControlOnRootNode(session);

                    // Written last; the version record marks which release laid out this
                    // repository.
                    setRepoVersion(session);


                    logger.debug("Initialized JCR repository");
                }
                // The callback's result is not used.
                return null;
            }
        });
    }

    private void setRepoVersion(Session session) throws RepositoryException {
        // Adds the versions node under $configuration and records the running release version
        // under the "deployit" property.
        Node node = session.getRootNode().addNode(VERSIONS_NODE_NAME);
        node.setProperty("deployit", ReleaseInfo.getReleaseInfo().getVersion());
        // save immediately
        session.save();
    }

    private void createMixinNodeType(NodeTypeManager typeManager, String nodetypeName) throws RepositoryException {
        NodeTypeTemplate nodeTypeTemplate = typeManager.createNodeTypeTemplate();
        nodeTypeTemplate.setName(nodetypeName);
        // Every type created here is a queryable, non-abstract mixin.
        nodeTypeTemplate.setQueryable(true);
        nodeTypeTemplate.setAbstract(false);
        nodeTypeTemplate.setMixin(true);
        // With allowUpdate false, registering a name that already exists fails instead of
        // replacing the type.
        typeManager.registerNodeType(nodeTypeTemplate, false);
    }

    private void createRoot(Session session, String rootNodeName) throws RepositoryException {
        Node node = session.getRootNode().addNode(rootNodeName);
        node.addMixin(JcrConstants.CONFIGURATION_ITEM_NODETYPE_NAME);
        node.addMixin("{http://www.jcp.org/jcr/mix/1.0}versionable");
        // Marks the node as an internal Root configuration item, stored as "internal.Root".
        node.setProperty(JcrConstants.CONFIGURATION_ITEM_TYPE_PROPERTY_NAME, "internal." + Root.class.getSimpleName());
        // The root's last-modified date is set to the current time.
        node.setProperty(JcrConstants.LAST_MODIFIED_DATE_PROPERTY_NAME, Calendar.getInstance());
        // save immediately
        session.save();
    }

    private void createNode(Session session, String nodeName, String... mixinNodeTypeNames) throws RepositoryException {
        Node rootNode = session.getRootNode();
        Node addedNode = rootNode.addNode(nodeName);
        // With no mixin names passed, the node keeps only its default type.
        for (String each : mixinNodeTypeNames) {
            addedNode.addMixin(each);
        }
        // save immediately
        session.save();
    }


    /**
     * Grants read rights on '/' to everyone.
     */
    protected void setAccessControlOnRootNode(Session session) throws RepositoryException {
        AccessControlManager acm = session.getAccessControlManager();
        // The loop sets a policy from the first applicable JackrabbitAccessControlList at "/" and
        // skips every other kind of policy.
        AccessControlPolicyIterator applicablePolicies = acm.getApplicablePolicies("/");
        boolean policySet = false;
        while (!policySet && applicablePolicies.hasNext()) {
            AccessControlPolicy each = applicablePolicies.nextAccessControlPolicy();
            if (!(each instanceof JackrabbitAccessControlList)) {
                continue;
            }
            JackrabbitAccessControlList acl = (JackrabbitAccessControlList) each;
            Privilege readPrivilege = acm.privilegeFromName("{http://www.jcp.org/jcr/1.0}read");
            EveryonePrincipal everyone = EveryonePrincipal.getInstance();
            // Removes any existing entries for everyone, so the root ends up with a single read
            // grant for that principal.
            for (AccessControlEntry entry : acl.getAccessControlEntries()) {
                if (entry.getPrincipal().equals(everyone)) {
                    acl.removeAccessControlEntry(entry);
                }
            }
            // The final true makes this an allow entry.
            acl.addEntry(everyone, new Privilege[]{readPrivilege}, true);
            logger.debug("Setting {} on root", acl);
            acm.setPolicy("/", acl);
        }
    }

    @Override
    public Repository getObject() {
        // Returns null until afterPropertiesSet has run.
        return repository;
    }

    public void destroy() {
        // Releases the repository and its home dir when Spring disposes the bean.
        repository.shutdown();
    }

    public Class<Repository> getObjectType() {
        return Repository.class;
    }

    public boolean isSingleton() {
        // Spring shares this one repository instance with every bean that depends on it.
        return true;
    }

    public Resource getHomeDir() {
        return homeDir;
    }

    @Required
    public void setHomeDir(Resource homeDir) {
        this.homeDir = homeDir;
    }

    public Resource getConfiguration() {
        return configuration;
    }

    @Required
    public void setConfiguration(Resource configuration) {
        this.configuration = configuration;
    }

    public boolean isAutoInitialize() {
        return autoInitialize;
    }

    public void setAutoInitialize(boolean autoInitialize) {
        this.autoInitialize = autoInitialize;
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
