/*
 * Exposes read-only metadata: the descriptors of registered types, one descriptor by type, the
 * reference-data permissions and the orchestrator names. Each call reads the static registries
 * afresh and returns a new list, so callers may change the result without touching the registries.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.orchestrator.OrchestratorRegistry;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

import org.springframework.stereotype.Controller;

@Controller
public class MetadataResource implements MetadataService {

    /**
     * Keeps only descriptors whose isVirtual() is false, so virtual types are left out of
     * listDescriptors.
     */
    private static final Predicate<Descriptor> NO_VIRTUAL_TYPES = new Predicate<Descriptor>() {
        @Override
        public boolean apply(Descriptor input) {
            return !input.isVirtual();
        }
    };

    @Override
    public List<Descriptor> listDescriptors() {
        // Collections2.filter gives a live filtered view; copying it into a new ArrayList fixes
        // the result at call time.
        return Lists.newArrayList(Collections2.filter(DescriptorRegistry.getDescriptors(), NO_VIRTUAL_TYPES));
    }

    @Override
    public Descriptor findDescriptor(Type type) {
        return DescriptorRegistry.getDescriptor(type);
    }

    @Override
    public List<Permission> listPermissions() {
        // Converts every value of the security Permission enum into the API's Permission type
        // through DtoWriter.
        return Lists.<Permission>newArrayList(new DtoWriter().writeReferenceDataPermissions(com.torrotro.deployit.security.permission.Permission.values()));
    }

    @Override
    public List<String> listOrchestrators() {
        return Lists.newArrayList(OrchestratorRegistry.all());
    }
}
