/*
 * Prints one type's description, control tasks and properties to standard output. find first
 * resolves the name through DescriptorRegistry, exactly and then as the tail after a dot. An
 * unknown name prints a single line and nothing else.
 */
package com.torrotro.deployit.cli.api.internal;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;

/**
 * Prints a type of the (remotely booted) type system.
 */
public class DescriptorHelper {

    /** The type by its full name ("overthere.Host") or by its short name ("Host"). */
    public static void describe(String typeName) {
        Descriptor descriptor = find(typeName);
        if (descriptor == null) {
            System.out.println("No type " + typeName + " is known.");
            return;
        }
        System.out.println("Type: " + descriptor.getType());
        System.out.println("Description: " + descriptor.getDescription());
        // Only types with a deployable type get this line, which pairs it with the container type.
        if (descriptor.getDeployableType() != null) {
            System.out.println("Deploys " + descriptor.getDeployableType() + " to " + descriptor.getContainerType());
        }
        System.out.println("Control tasks:");
        for (MethodDescriptor task : descriptor.getControlTasks()) {
            System.out.println("\t- " + task.getName() + ": " + task.getDescription());
        }
        System.out.println("Properties (! = required):");
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            // The property line reads e.g. "! name (KIND<type>): description (default: value)
            // (hidden)": "!" marks a required property, and the angle brackets appear only with a
            // referenced type.
            String type = pd.getKind() + (pd.getReferencedType() != null ? "<" + pd.getReferencedType() + ">" : "");
            Object defaultValue = pd.getDefaultValue();
            System.out.println("\t" + (pd.isRequired() ? "! " : "- ") + pd.getName() + " (" + type + "): " + pd.getDescription()
                    + (defaultValue != null ? " (default: " + defaultValue + ")" : "") + (pd.isHidden() ? " (hidden)" : ""));
        }
    }

    private static Descriptor find(String typeName) {
        Descriptor descriptor = DescriptorRegistry.getDescriptor(typeName);
        if (descriptor == null) {
            // This is the fallback when the exact name is unknown. The first registered type whose
            // full name ends in "." plus the name wins, so "Host" finds "overthere.Host". With two
            // such types, registry order decides.
            for (Descriptor each : DescriptorRegistry.getDescriptors()) {
                if (each.getType().toString().endsWith("." + typeName)) {
                    return each;
                }
            }
        }
        return descriptor;
    }
}
