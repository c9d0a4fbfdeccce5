package com.torrotro.deployit.service.deployment;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DeltaSpecificationBuilder;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The deltas between the deployeds there are and the ones wanted, matched by id: a wanted one with no existing
 * counterpart is created, an existing one that is not wanted is destroyed, and a pair is modified when a property
 * value differs (CIs compared by id), else left as it is (NOOP).
 */
@SuppressWarnings("rawtypes")
public class DeploymentOperationCalculator {

    public static void calculate(DeltaSpecificationBuilder builder, Set<Deployed> existing, Set<Deployed> wanted) {
        Map<String, Deployed> existingById = Maps.newLinkedHashMap();
        for (Deployed deployed : existing) {
            existingById.put(deployed.getId(), deployed);
        }
        for (Deployed deployed : wanted) {
            Deployed previous = existingById.remove(deployed.getId());
            if (previous == null) {
                builder.create(deployed);
            } else if (isModified(previous, deployed)) {
                builder.modify(previous, deployed);
            } else {
                builder.noOp(previous, deployed);
            }
        }
        for (Deployed previous : existingById.values()) {
            builder.destroy(previous);
        }
    }

    private static boolean isModified(Deployed previous, Deployed deployed) {
        if (!previous.getType().equals(deployed.getType())) {
            return true;
        }
        for (PropertyDescriptor pd : deployed.getType().getDescriptor().getPropertyDescriptors()) {
            if (!Objects.equal(comparable(pd.get(previous)), comparable(pd.get(deployed)))) {
                return true;
            }
        }
        return false;
    }

    /** CIs by id, collections and maps by their elements' text, in order for lists. */
    private static Object comparable(Object value) {
        if (value instanceof ConfigurationItem) {
            return ((ConfigurationItem) value).getId();
        }
        if (value instanceof Collection) {
            List<Object> elements = Lists.newArrayList();
            for (Object each : (Collection<?>) value) {
                elements.add(comparable(each));
            }
            return value instanceof Set ? Sets.newHashSet(elements) : elements;
        }
        if (value instanceof Map) {
            Map<Object, Object> entries = Maps.newHashMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.put(entry.getKey(), comparable(entry.getValue()));
            }
            return entries;
        }
        return value == null ? null : value.toString();
    }
}
