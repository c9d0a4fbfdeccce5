/*
 * Serves a secured discovery request: checks the caller's DISCOVERY permission, converts the
 * incoming host DTO into a configuration item, asks the discovery service for the items found on
 * that host, and returns them converted back to DTOs in an OK response.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.ok;

import com.torrotro.deployit.core.api.DiscoveryProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.discovery.DiscoveryService;

import java.util.List;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Resource for discovering configuration items
 * 
 */
@Controller
public class DiscoveryResource extends AbstractSecuredResource implements DiscoveryProxy {

	@Autowired
	private ConfigurationItemDtoReader dtoReader;
	@Autowired
	private ConfigurationItemDtoWriter dtoWriter;
	@Autowired
	private DiscoveryService discoveryService;


	@Override
	public Response discover(ConfigurationItemDto host) {
		// The check comes first, so the DTO is only read and discovery only started once the
		// DISCOVERY permission check has run.
		checkPermission(Permission.DISCOVERY);
		ConfigurationItem hostItem = dtoReader.read(host);
		List<ConfigurationItem> results = discoveryService.discoverConfigurationItem(hostItem);
		return ok(dtoWriter.write(results)).build();
	}
}
