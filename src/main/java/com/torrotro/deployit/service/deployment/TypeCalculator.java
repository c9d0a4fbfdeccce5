package com.torrotro.deployit.service.deployment;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Utility methods for dealing with [Type]s in the deployment context
 */
@Component
public class TypeCalculator {
    private static final Logger logger = LoggerFactory.getLogger(TypeCalculator.class);

    /**
     * Resolves which type to use for a deployed configuration item <br/>
     * <p/>
     * We try to resolve the deployed type to be instantiated from the container type and deployable type.
     * Returns null if no type was found, the single most specific type if one could be resolved, and throws an
     * exception otherwise.
     *
     * @param deployableType the deployable type of the deployed
     * @param containerType  the container type of the deployed
     * @return a [Type] representing the class to use when instantiating a configuration item that is of the specified
     *         type, or null if none was found.
     * @throws Checks.IncorrectArgumentException if more than one most specific type remained after filtering
     */
    public Type findMostSpecificDeployedTypeForDeployableAndContainerTypes(
            Type deployableType, Type containerType) {

        List<Type> deployedTypesForDeployableAndContainer =
                findDeployedTypesForDeployableAndContainerTypes(deployableType, containerType);

        logger.debug("Found types {} for <{}, {}>", new Object[] {deployedTypesForDeployableAndContainer, deployableType, containerType});

        // When no deployed type matches, null is returned rather than an exception. A single match
        // is returned as is, without the specificity filter.
        if (deployedTypesForDeployableAndContainer.isEmpty()) {
            return null;
        } else if (deployedTypesForDeployableAndContainer.size() == 1) {
            return deployedTypesForDeployableAndContainer.get(0);
        } else {
            // Filtering runs only when several candidates exist. The call fails unless exactly one
            // type survives.
            List<Type> copy = filterMostSpecific(deployedTypesForDeployableAndContainer);

            logger.debug("Result of filtering most specific: {}", copy);

            if (copy.size() == 1) {
                return copy.get(0);
            } else {
                throw new Checks.IncorrectArgumentException(String.format(
                        "Found %s for %s and %s, expected exactly 1. Before filtering we had: %s",
                        copy, deployableType, containerType, deployedTypesForDeployableAndContainer
                ));
            }
        }
    }

    // Gives back a copy of the list from which all *less* specific types have been removed
    List<Type> filterMostSpecific(List<Type> deployedTypesForDeployableAndContainer) {
        // Removals go to a copy so the outer loop still walks the full input. A type already
        // dropped from the copy therefore still acts as the reference that removes broader types.
        List<Type> copy = Lists.newArrayList(deployedTypesForDeployableAndContainer);
        // Every pair is compared, including each type with itself, so the order of the input does
        // not decide which types are removed.
        for (Type currentType : deployedTypesForDeployableAndContainer) {
            Descriptor currentDescriptor = DescriptorRegistry.getDescriptor(currentType);
            Iterator<Type> copyIt = copy.iterator();
            while (copyIt.hasNext()) {
                Type comparedType = copyIt.next();
                Descriptor comparedDescriptor = DescriptorRegistry.getDescriptor(comparedType);
                boolean deployableEquals = comparedDescriptor.getDeployableType().equals(currentDescriptor.getDeployableType());
                boolean containerEquals = comparedDescriptor.getContainerType().equals(currentDescriptor.getContainerType());
                boolean containerSupertype = comparedDescriptor.getContainerType().isSuperTypeOf(currentDescriptor.getContainerType());
                boolean deployableSupertype = comparedDescriptor.getDeployableType().isSuperTypeOf(currentDescriptor.getDeployableType());
                boolean isSupertype = comparedType.isSuperTypeOf(currentType);
                String currentTypeString = String.format("%s<%s, %s>", currentType, currentDescriptor.getDeployableType(), currentDescriptor.getContainerType());
                String comparedTypeString = String.format("%s<%s, %s>", comparedType, comparedDescriptor.getDeployableType(), comparedDescriptor.getContainerType());

                // The compared type is dropped when it is broader on one axis and equal on the
                // other, broader on both, or a supertype itself. Example: with current X<War,
                // Tomcat> and compared Y<War, Server>, where Server is a supertype of Tomcat, Y is
                // dropped.
                if (containerSupertype && deployableEquals) {
                    logger.debug("Filtering out [{}] because is has a container supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (deployableSupertype && containerEquals) {
                    logger.debug("Filtering out [{}] because is has a deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (deployableSupertype && containerSupertype) {
                    logger.debug("Filtering out [{}] because is has a container and deployable supertype wrt. [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                } else if (isSupertype) {
                    logger.debug("Filtering out [{}] because is a supertype of [{}]", comparedTypeString, currentTypeString);
                    copyIt.remove();
                }
            }
        }

        return copy;
    }

    /**
     * Return all non-virtual Deployed types that are assignable with the passed deployableType and containerType
     */
    public List<Type> findDeployedTypesForDeployableAndContainerTypes(final Type deployableType, final Type containerType) {
        // The candidates are every registered subtype of Deployed.
        Collection<Type> deployedTypes = DescriptorRegistry.getSubtypes(Type.valueOf(Deployed.class));
        final Descriptor deployableDesc = DescriptorRegistry.getDescriptor(deployableType);
        final Descriptor containerDesc = DescriptorRegistry.getDescriptor(containerType);
        return Lists.newArrayList(Collections2.filter(deployedTypes, new Predicate<Type>() {
            @Override
            public boolean apply(Type input) {
                Descriptor deployedDesc = DescriptorRegistry.getDescriptor(input);
                // Virtual types are never returned. The deployable and container only need to be
                // assignable to the types the deployed declares, so a deployed that declares
                // broader types also matches.
                return !deployedDesc.isVirtual()
                        && deployableDesc.isAssignableTo(deployedDesc.getDeployableType())
                        && containerDesc.isAssignableTo(deployedDesc.getContainerType())
                        ;
            }
        }));
    }
}
