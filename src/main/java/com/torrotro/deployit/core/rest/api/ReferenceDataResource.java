/*
 * REST endpoints serving reference data: descriptors of configuration-item types, the permission
 * catalogue and the registered orchestrators. Descriptors and permissions are converted with
 * DtoWriter, while orchestrators are passed from the registry as they are.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorList;
import com.torrotro.deployit.core.api.dto.Orchestrators;
import com.torrotro.deployit.core.api.dto.Permissions;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.deployment.orchestrator.OrchestratorRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ReferenceDataResource implements ReferenceDataProxy {

    @Autowired
    private DtoWriter dtoWriter;

    @Override
    public Response list() {
        ConfigurationItemDescriptorList result = new ConfigurationItemDescriptorList();
        List<ConfigurationItemDescriptorDto> descriptorDtos = new ArrayList<ConfigurationItemDescriptorDto>();

        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            // Virtual descriptors are left out of the listing.
            if (!descriptor.isVirtual()) {
                descriptorDtos.add(dtoWriter.descriptorToDto(descriptor));
            }
        }

        result.setDescriptors(descriptorDtos);
        return ResponseFactory.ok(result).build();
    }

    @Override
    public Response find(@PathParam("type") String type) {
        // The type name is parsed with Type.valueOf. Unlike list, find does not skip virtual
        // descriptors, and descriptorToDto rejects a null descriptor through checkNotNull.
        Descriptor descriptor = DescriptorRegistry.getDescriptor(Type.valueOf(type));
        return ResponseFactory.ok(dtoWriter.descriptorToDto(descriptor)).build();
    }

    @Override
    public Response permissionList() {
        // Every constant of the Permission enum is sent, with its level and, where it has one, its
        // root node name.
        return ResponseFactory.ok(new Permissions(dtoWriter.writeReferenceDataPermissions(Permission.values()))).build();
    }

    @Override
    public Response orchestrators() {
        return ResponseFactory.ok(new Orchestrators(OrchestratorRegistry.all())).build();
    }
}
