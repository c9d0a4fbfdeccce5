/*
 * Converts server-side model objects into the REST layer's transfer objects. It handles type
 * descriptors with their visible properties and control tasks, live and archived tasks with
 * numbered steps, and security roles with their principals and permissions. Each public method
 * builds a new DTO, fills it field by field from getters and returns it, and the class itself
 * holds no state. Live tasks and archived deployment records share generic fill methods that take
 * the DTO instance to fill, so the same code populates both the summary and the full,
 * step-carrying variant.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemMethodDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyKind;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import com.torrotro.deployit.core.api.dto.Role;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.StepInfo;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfos;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.task.TaskStepInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

import static com.google.common.collect.Collections2.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static java.lang.String.format;

@Component
public class DtoWriter {

    public ConfigurationItemDescriptorDto descriptorToDto(Descriptor descriptor) {
        // Only the descriptor itself is checked. getType, getRoot and the property and task
        // collections are dereferenced directly, so they must not be null here.
        checkNotNull(descriptor, "descriptor");

        ConfigurationItemDescriptorDto result = new ConfigurationItemDescriptorDto();
        result.setType(descriptor.getType().toString());

        // Shared by the interface and superclass conversions below; each Type is rendered as its
        // toString form.
        Function<Type, String> typeToString = new Function<Type, String>() {
            @Override
            public String apply(final Type type) {
                return type.toString();
            }
        };
        // Interfaces go into a hash set, so duplicates collapse and order is not kept.
        // Superclasses go into a list and keep the descriptor's order.
        result.setInterfaces(newHashSet(transform(descriptor.getInterfaces(), typeToString)));
        result.setSuperClasses(newArrayList(transform(descriptor.getSuperClasses(), typeToString)));
        // A descriptor without a deployable or container type gets an empty string rather than
        // null for the mapping source and target fields.
        Type deployableType = descriptor.getDeployableType();
        result.setMappingSourceType(deployableType != null ? deployableType.toString() : "");
        Type containerType = descriptor.getContainerType();
        result.setMappingTargetType(containerType != null ? containerType.toString() : "");
        result.setDescription(descriptor.getDescription());
        result.setRootName(descriptor.getRoot().getRootNodeName());

        // Hidden properties are left out entirely, while every control task is copied.
        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            if (!propertyDescriptor.isHidden()) {
                result.addPropertyDescriptor(propertyDescriptorToDto(propertyDescriptor));
            }
        }

        for (MethodDescriptor controlTask : descriptor.getControlTasks()) {
            result.addControlTask(methodDescriptorToDto(controlTask));
        }

        return result;
    }

    /**
     * Only the name and description of the method descriptor reach the client.
     */
    private ConfigurationItemMethodDescriptorDto methodDescriptorToDto(MethodDescriptor methodDescriptor) {
        ConfigurationItemMethodDescriptorDto result = new ConfigurationItemMethodDescriptorDto();
        result.setDescription(methodDescriptor.getDescription());
        result.setName(methodDescriptor.getName());
        return result;
    }

    private ConfigurationItemPropertyDescriptorDto propertyDescriptorToDto(PropertyDescriptor propertyDescriptor) {
        checkNotNull(propertyDescriptor, "propertydescriptor");

        ConfigurationItemPropertyDescriptorDto result = new ConfigurationItemPropertyDescriptorDto();
        result.setName(propertyDescriptor.getName());
        result.setLabel(propertyDescriptor.getLabel());
        // The kind is matched by constant name, so the DTO enum must declare a constant with the
        // same name as every kind; otherwise Enum.valueOf throws IllegalArgumentException.
        result.setType(ConfigurationItemPropertyKind.valueOf(propertyDescriptor.getKind().toString()));
        // Enum values stay unset when the descriptor has none; otherwise the collection is copied
        // into a String array of exactly its size.
        if (propertyDescriptor.getEnumValues() != null) {
            result.setEnumValues(propertyDescriptor.getEnumValues().toArray(new String[propertyDescriptor.getEnumValues().size()]));
        }

        Type referencedType = propertyDescriptor.getReferencedType();
        // As with the mapping types, a missing referenced type is sent as an empty string.
        result.setCollectionMemberClassname(referencedType != null ? referencedType.toString() : "");

        // These fields are fixed and ignore the descriptor: the property class name is always
        // empty, editable is always true, and the identifying and discovery flags are always
        // false. Only required and password are read from the descriptor.
        result.setPropertyClassname("");

        result.setRequired(propertyDescriptor.isRequired());
        result.setEditable(true);
        result.setPassword(propertyDescriptor.isPassword());
        result.setIdentifying(false);
        result.setDiscoveryParam(false);
        result.setDiscoveryRequired(false);

        result.setCategory(propertyDescriptor.getCategory());
        // getSize is dereferenced directly, so every property descriptor must report a size.
        result.setSize(propertyDescriptor.getSize().toString());

        Object defaultValue = propertyDescriptor.getDefaultValue();
        // Unlike the type-name fields, a missing default stays null instead of becoming an empty
        // string; any other default is sent as its toString.
        result.setDefaultValue(defaultValue == null ? null : defaultValue.toString());
        result.setDescription(propertyDescriptor.getDescription());
        result.setAsContainment(propertyDescriptor.isAsContainment());

        return result;
    }

    /**
     * Produces summaries without steps, one per task in list order; an empty list gives an empty
     * TaskInfos.
     */
    public TaskInfos tasksToDto(List<Task> tasks) {
        TaskInfos taskInfos = new TaskInfos();
        for (Task task : tasks) {
            taskInfos.add(taskToDto(task));
        }
        return taskInfos;
    }

    public TaskInfo taskToDto(Task task) {
        return taskToDto(task, new TaskInfo());
    }

    public FullTaskInfo fullTaskToDto(Task task) {
        // Steps are numbered from 1 in iteration order, so a task with three steps yields step
        // infos numbered 1, 2 and 3.
        int stepNr = 1;
        FullTaskInfo result = taskToDto(task, new FullTaskInfo());
        for (TaskStep step : task.getSteps()) {
            result.addStep(taskStepInfoToDto(stepNr++, step));
        }
        return result;
    }

    /**
     * Fills the fields common to every task into the caller's instance and returns that same
     * instance, so the caller keeps its concrete type, TaskInfo or FullTaskInfo. The task and its
     * id must be non-null. Application, version, environment and failure count are set only for
     * DeploymentTask instances and otherwise keep whatever the fresh DTO holds.
     */
    private <T extends TaskInfo> T taskToDto(Task task, T taskInfo) {
        checkNotNull(task, "task");
        checkNotNull(task.getId(), "id");

        taskInfo.setId(task.getId());
        taskInfo.setLabel(task.getLabel());
        // The state is sent as its enum constant name, so getState must not return null.
        taskInfo.setState(task.getState().name());
        taskInfo.setStartDate(task.getStartDate());
        taskInfo.setCompletionDate(task.getCompletionDate());
        taskInfo.setNrOfSteps(task.getNrOfSteps());
        taskInfo.setCurrentStepNr(task.getCurrentStepNr());
        taskInfo.setUser(task.getOwner());

        if (task instanceof DeploymentTask) {
            DeploymentTask deploymentTask = (DeploymentTask) task;
            taskInfo.setApplication(deploymentTask.getApplicationName());
            taskInfo.setVersion(deploymentTask.getApplicationVersion());
            taskInfo.setEnvironment(deploymentTask.getEnvironment());
            taskInfo.setFailureCount(deploymentTask.getFailureCount());
        }

        return taskInfo;
    }

    /**
     * Live steps and archived step records both pass through here; the number comes from the
     * caller, not from the step.
     */
    public StepInfo taskStepInfoToDto(int nr, TaskStepInfo step) {
        checkNotNull(step, "step");

        StepInfo stepInfo = new StepInfo();
        stepInfo.setNr(nr);
        stepInfo.setDescription(step.getDescription());
        stepInfo.setState(step.getState().name());
        stepInfo.setStartDate(step.getStartDate());
        stepInfo.setCompletionDate(step.getCompletionDate());
        stepInfo.setLog(step.getLog());
        return stepInfo;
    }

    public TaskInfo archivedTaskToDto(DeploymentTaskInfo deploymentTaskInfo) {
        checkNotNull(deploymentTaskInfo, "deploymentTask");
        // A summary only: no steps are added, though nrOfSteps still reflects the stored step
        // list.
        return populateTaskInfo(deploymentTaskInfo, new TaskInfo());
    }

    public FullTaskInfo fullArchivedTaskToDto(DeploymentTaskInfo deploymentTaskInfo) {
        checkNotNull(deploymentTaskInfo, "deploymentTaskInfo");

        int stepNr = 1;
        FullTaskInfo result = populateTaskInfo(deploymentTaskInfo, new FullTaskInfo());
        for (TaskStepInfo step : deploymentTaskInfo.getSteps()) {
            result.addStep(taskStepInfoToDto(stepNr++, step));
        }
        return result;
    }

    /**
     * Archived records carry no label, so one is composed from the record. For example,
     * application Shop, version 2.1 and environment Prod give "Deployment of package:Shop
     * version:2.1 to env:Prod".
     */
    private <T extends TaskInfo> T populateTaskInfo(DeploymentTaskInfo deploymentTaskInfo, T result) {
        checkNotNull(deploymentTaskInfo, "deploymentTask");
        checkNotNull(result, "taskInfo");

        result.setId(deploymentTaskInfo.getId());
        result.setLabel(format("Deployment of package:%s version:%s to env:%s",
                deploymentTaskInfo.getApplicationName(),
                deploymentTaskInfo.getApplicationVersion(),
                deploymentTaskInfo.getEnvironment()));
        result.setState(deploymentTaskInfo.getState().name());
        result.setStartDate(deploymentTaskInfo.getStartDate());
        result.setCompletionDate(deploymentTaskInfo.getCompletionDate());
        // The step count is the size of the stored step list, whereas live tasks report
        // getNrOfSteps.
        result.setNrOfSteps(deploymentTaskInfo.getSteps().size());
        result.setCurrentStepNr(deploymentTaskInfo.getCurrentStepNr());
        result.setUser(deploymentTaskInfo.getOwner());

        result.setEnvironment(deploymentTaskInfo.getEnvironment());
        result.setApplication(deploymentTaskInfo.getApplicationName());
        result.setVersion(deploymentTaskInfo.getApplicationVersion());
        result.setFailureCount(deploymentTaskInfo.getFailureCount());

        return result;
    }

    @SuppressWarnings("serial")
    public List<Role> writeRoles(List<com.torrotro.deployit.security.Role> source) {
        // Lists.transform returns a lazy view; copying it into a new ArrayList applies writeRole
        // exactly once per role and gives the caller an independent list.
        return Lists.newArrayList(Lists.transform(source, new Function<com.torrotro.deployit.security.Role, Role>() {
            @Override
            public Role apply(com.torrotro.deployit.security.Role from) {
                return writeRole(from);
            }
        }));
    }

    private Role writeRole(com.torrotro.deployit.security.Role from) {
        // Only the id and name are carried over; principals and permissions are attached by the
        // callers that need them.
        return new Role(from.getId(), from.getName());
    }

    public List<RoleAssignment> writeRoleAssignments(List<com.torrotro.deployit.security.Role> roles) {
        List<RoleAssignment> roleAssignments = Lists.newArrayList();
        for (com.torrotro.deployit.security.Role role : roles) {
            RoleAssignment roleAssignment =
                    new RoleAssignment(writeRole(role), Lists.newArrayList(role.getPrincipalsAssigned()));
            roleAssignments.add(roleAssignment);
        }
        return roleAssignments;
    }

    public List<RolePermission> writeRolePermissions(Multimap<com.torrotro.deployit.security.Role, Permission> rolePermissions) {
        List<RolePermission> roleList = Lists.newArrayList();
        // Produces one RolePermission per distinct role key in keySet order. get(role) gathers
        // every permission mapped to that role.
        for (com.torrotro.deployit.security.Role role : rolePermissions.keySet()) {
            RolePermission r = new RolePermission(writeRole(role), writePermissions(rolePermissions.get(role)));
            roleList.add(r);
        }
        return roleList;
    }

    @SuppressWarnings("serial")
    private List<String> writePermissions(Collection<Permission> permissions) {
        // Each permission is reduced to its name, and the lazy Iterables view is copied into a
        // concrete list.
        return Lists.newArrayList(Iterables.transform(permissions, new Function<Permission, String>() {
            @Override
            public String apply(Permission permission) {
                return permission.getPermissionName();
            }
        }));
    }

    @SuppressWarnings("serial")
    public List<com.torrotro.deployit.core.api.dto.Permission> writeReferenceDataPermissions(final Permission[] permissions) {
        return Lists.newArrayList(Iterables.transform(Arrays.asList(permissions), new Function<Permission, com.torrotro.deployit.core.api.dto.Permission>() {
            @Override
            public com.torrotro.deployit.core.api.dto.Permission apply(Permission from) {
                // A permission without a root gets a null root node name; the level is sent as its
                // enum constant name.
                String rootNodeName = from.getRoot() != null ? from.getRoot().getRootNodeName() : null;
                return new com.torrotro.deployit.core.api.dto.Permission(from.getPermissionName(), from.getLevel().name(), rootNodeName);
            }
        }));
    }
}
