/*
 * Converts REST transfer objects into repository and security objects. Two shared functions map
 * configuration item data to ids and back. Role assignments become Role objects carrying their
 * principals, and role permissions become a multimap keyed by role. readRolePermissions needs a
 * list of already read roles, such as readRoleAssignments returns, so it can resolve roles that
 * arrive without an id.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.dto.ConfigurationItemId;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.utils.Strings;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DtoReader {

    public static final Function<ConfigurationItemData, ConfigurationItemId> ciDataToCiId = new Function<ConfigurationItemData, ConfigurationItemId>() {
        @Override
        public ConfigurationItemId apply(ConfigurationItemData it) {
            // The type is kept as its string form so the id can be carried in a DTO.
            return new ConfigurationItemId(it.getId(), it.getType().toString());
        }
    };

    public static final Function<ConfigurationItemId, ConfigurationItemData> ciIdToCiData = new Function<ConfigurationItemId, ConfigurationItemData>() {
        @Override
        public ConfigurationItemData apply(ConfigurationItemId ciId) {
            // A blank type string gives data with a null type instead of calling Type.valueOf; for
            // example id "x" with type "" becomes data for "x" with no type.
            final Type type = Strings.isBlank(ciId.getType()) ? null : Type.valueOf(ciId.getType());
            return new ConfigurationItemData(ciId.getId(), type);
        }
    };


    public List<Role> readRoleAssignments(RoleAssignments roleAssignments) {
        List<Role> roles = Lists.newArrayList();
        for (RoleAssignment dto : roleAssignments.getAssignments()) {
            Role role = readRole(dto.getRole());
            List<String> principals = dto.getPrincipals();
            // The principals from the DTO are added to the newly built role, so each returned role
            // carries its own assignments.
            role.getPrincipalsAssigned().addAll(principals);
            roles.add(role);
        }
        return roles;
    }

    private Role readRole(com.torrotro.deployit.core.api.dto.Role dto) {
        return new Role(dto.getId(), dto.getName());
    }

	public Multimap<Role, Permission> readRolePermissions(RolePermissions rolePermissions, List<Role> roles) {
		Multimap<Role, Permission> result = HashMultimap.create();
		for (RolePermission rolePermissionDto : rolePermissions.getRolePermissions()) {
			Role role = readRole(rolePermissionDto.getRole());
			// A role without an id is replaced by the role of the same name from the given list;
			// if none matches, findRole throws IllegalArgumentException. A role with an id is used
			// as built from the DTO.
			if (role.getId() == null) {
				role = findRole(role.getName(), roles);
			}
			// Lists.transform gives a lazy view, so Permission.find runs for each string when
			// putAll copies the view into the multimap.
			List<Permission> permissions = Lists.transform(rolePermissionDto.getPermissions(),
					new Function<String, Permission>() {
						@Override
						public Permission apply(String input) {
							return Permission.find(input);
						}
					});
			// HashMultimap keeps each role and permission pair once, so a permission repeated for
			// an equal role is stored a single time.
			result.putAll(role, permissions);
		}
		return result;
	}

	private Role findRole(String roleName, List<Role> roles) {
		for (Role role : roles) {
			// Names are compared exactly and case-sensitively, and with duplicate names the first
			// role in the list wins.
			if (role.getName().equals(roleName)) {
				return role;
			}
		}
		throw new IllegalArgumentException(String.format("Couldn't find role with name [%s]", roleName));
	}
}
