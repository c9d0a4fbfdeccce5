/*
 * Enumerates the permissions that can be granted, each with a string name, a scope Level and a
 * PermissionHandler. Some also carry a repository root that limits which configuration item ids
 * they apply to. find maps a stored name back to a constant, and isApplicableTo decides whether a
 * permission can be attached to a given id or to the global scope.
 */
package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS;
import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.ENVIRONMENTS;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.security.permission.PermissionHandler.Level;

public enum Permission {
	LOGIN("login", Level.GLOBAL),
	/**
	 * READ is the only constant given its own handler; every other constant gets a
	 * PermissionHandler built around itself through the two-argument constructor.
	 */
	READ("read", Level.CI, new ReadPermissionHandler()),
	IMPORT_INITIAL("import#initial", Level.CI, APPLICATIONS),
	IMPORT_UPGRADE("import#upgrade", Level.CI, APPLICATIONS),
	IMPORT_REMOVE("import#remove", Level.CI, APPLICATIONS),
	DEPLOY_INITIAL("deploy#initial", Level.CI, ENVIRONMENTS),
	DEPLOY_UPGRADE("deploy#upgrade", Level.CI, ENVIRONMENTS),
	DISCOVERY("discovery", Level.GLOBAL),
	UNDEPLOY("deploy#undeploy", Level.CI, ENVIRONMENTS),
	EDIT_REPO("repo#edit", Level.CI),
	EDIT_SECURITY("security#edit", Level.GLOBAL),
	TASK_MOVESTEP("task#move_step", Level.BOTH, ENVIRONMENTS),
	TASK_SKIPSTEP("task#skip_step", Level.BOTH, ENVIRONMENTS),
	TASK_ASSIGN("task#assign", Level.GLOBAL),
	CONTROLTASK_EXECUTE("controltask#execute", Level.GLOBAL),
	ADMIN("admin", Level.GLOBAL);

	private PermissionHandler permissionHandler;
	private String permissionName;
	private Level level;
	private Metadata.ConfigurationItemRoot root;

	private Permission(String permissionName, Level level) {
		this.permissionName = permissionName;
		this.level = level;
		this.permissionHandler = new PermissionHandler(this);
	}

	private Permission(String permissionName, Level level, PermissionHandler permissionHandler) {
		this.permissionName = permissionName;
		this.level = level;
		this.permissionHandler = permissionHandler;
	}

	private Permission(String permissionName, Level level, Metadata.ConfigurationItemRoot root) {
		this(permissionName, level);
		this.root = root;
	}

	/**
	 * Linear search by exact, case-sensitive name; an unknown or null name returns null.
	 */
	public static Permission find(String permissionName) {
		for (Permission permission : values()) {
			if (permission.permissionName.equals(permissionName)) {
				return permission;
			}
		}
		return null;
	}

	public PermissionHandler getPermissionHandler() {
		return permissionHandler;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public Level getLevel() {
		return level;
	}

	public Metadata.ConfigurationItemRoot getRoot() {
		return root;
	}

	/**
	 * A null, empty or "global" id means the global scope, which GLOBAL and BOTH permissions
	 * accept and CI permissions refuse. A non-global id is never accepted by GLOBAL permissions.
	 * CI or BOTH permissions without a root always accept it; with a root, they accept it only if
	 * it starts with the root's node name. For example, DEPLOY_INITIAL accepts an id beginning
	 * with the ENVIRONMENTS root node name and refuses any other.
	 */
	public boolean isApplicableTo(String id) {
		id = Strings.nullToEmpty(id);
		boolean idIsGlobal = id.isEmpty() || id.equals("global");
		if (level == Level.GLOBAL && idIsGlobal) return true;
		if (level == Level.BOTH  && idIsGlobal) return true;
		if (level == Level.CI && idIsGlobal) return false;
		if ((level == Level.BOTH || level == Level.CI)) {
			if (root == null) {
				return true;
			}
			return id.startsWith(root.getRootNodeName());
		}
		return false;
	}
}
