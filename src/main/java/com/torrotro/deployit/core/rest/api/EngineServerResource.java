/*
 * Answers the engine API's server calls by handing each one to ServerResource.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.dto.ServerInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The server's calls for the CLI, done by ServerResource.
 */
@Controller
public class EngineServerResource implements ServerService {

    @Autowired
    private ServerResource serverResource;

    @Override
    public ServerInfo getInfo() {
        // ServerResource returns a JAX-RS Response, so its entity is cast to ServerInfo; this
        // relies on ServerResource putting a ServerInfo there.
        return (ServerInfo) serverResource.getInfo().getEntity();
    }

    @Override
    public void gc() {
        serverResource.gc();
    }

    @Override
    public void shutdown() {
        serverResource.shutdown();
    }
}
