package com.torrotro.deployit.jcr;

/**
 * Constants for the JCR API
 */
public interface JcrConstants {

	public static final String ANONYMOUS_USERNAME = "anonymous";

	/**
	 * The admin user name.
	 */
	public static final String ADMIN_USERNAME = "admin";
	/**
	 * The password for the {@link #ADMIN_USERNAME} user.
	 */
	public static final String ADMIN_PASSWORD = "admin";

	/**
	 * The namespace prefix for deployit specific nodetypes and properties.
	 */
	public static final String DEPLOYIT_NAMESPACE_PREFIX = "deployit";

	/**
	 * Registered under the deployit prefix when the repository is first initialized.
	 */
	public static final String DEPLOYIT_NAMESPACE_URI = "http://www.torrotro.com/deployit";

	/**
	 * Prefix for metadata property names.
	 */
	public static final String METADATA_PROPERTY_NAME_PREFIX = "$";

	/**
	 * Name of the node type for ConfigurationItem.
	 */
	public static final String CONFIGURATION_ITEM_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configurationItem";

	/**
	 * Name of the node type for artifact.
	 */
	public static final String ARTIFACT_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":artifact";

	/**
	 * Property holding the last modification date.
	 */
	public static final String LAST_MODIFIED_DATE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "lastModified";

	/**
	 * Property holding the configuration item type.
	 */
	public static final String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "configuration.item.type";
	
	/**
	 * Property holding the file name.
	 */
	public static final String FILENAME_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "filename";

	/**
	 * Property holding the file data.
	 */
	public static final String DATA_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "data";

	/**
	 * Name of the node type for tasks.
	 */
	public static final String TASK_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":task";

	/**
	 * Name of the node containing all tasks.
	 */
	public static final String TASKS_NODE_NAME = "tasks";

	/**
	 * The ID of the node holding all tasks.
	 */
	public static final String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;

	/**
	 * Metadata names share the "$" prefix, so this resolves to "$id".
	 */
	public static final String TASK_ID_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "id";

	/**
	 * Name of the node type for steps.
	 */
	public static final String STEP_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":step";

	/**
	 * Prefix used for naming a step node.
	 */
	public static final String STEP_NODE_NAME_PREFIX = "step";

    /**
     * Mixin type created on initialization and added to the $configuration node.
     */
    public static final String CONFIGURATION_NODETYPE_NAME = DEPLOYIT_NAMESPACE_PREFIX + ":configuration";

    /**
     * The "$" prefix keeps this node apart from the configuration item roots created next to it.
     */
    public static final String CONFIGURATION_NODE_NAME = "$configuration";

    /**
     * Each ID is "/" plus its name, for example "/$configuration".
     */
    public static final String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;

    /**
     * This name and the other names below are relative paths under $configuration, for example
     * "$configuration/versions". That node must exist before any of them is added.
     */
    public static final String VERSIONS_NODE_NAME = CONFIGURATION_NODE_NAME + "/versions";

    public static final String VERSIONS_NODE_ID = "/" + VERSIONS_NODE_NAME;

    public static final String SECURITY_NODE_NAME = CONFIGURATION_NODE_NAME + "/security";

    /**
     * Resolves to "/$configuration/security", the node holding global securityPermissions.
     */
    public static final String SECURITY_NODE_ID = "/" + SECURITY_NODE_NAME;

    public static final String ROLE_ASSIGNMENTS_NODE_NAME = CONFIGURATION_NODE_NAME + "/roleAssignments";

    public static final String ROLE_ASSIGNMENTS_NODE_ID = "/" + ROLE_ASSIGNMENTS_NODE_NAME;

    public static final String ROLES_NODE_NAME = CONFIGURATION_NODE_NAME + "/roles";

    public static final String ROLES_NODE_ID = "/" + ROLES_NODE_NAME;

    public static final String GLOBAL_SECURITY_ALIAS = "global";

	/**
	 * Resolves to "$token".
	 */
	public static final String TOKEN_PROPERTY_NAME = METADATA_PROPERTY_NAME_PREFIX + "token";

}
