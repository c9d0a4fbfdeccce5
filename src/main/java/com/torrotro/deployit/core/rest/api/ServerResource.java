/*
 * Serves server-level operations: an administrator-only shutdown and garbage collection run, and a
 * version report read from a properties file on the classpath. The shutdown is only published as a
 * ShutdownEvent, and the call answers with no content once the event is published.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.io.Closeables;
import com.torrotro.deployit.core.api.ServerProxy;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.service.gc.GarbageCollectionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;

/**
 * Server resource implementation.
 */
@Controller
public class ServerResource extends AbstractSecuredResource implements ServerProxy {

    @Autowired
    private GarbageCollectionService garbageCollectionService;

    public Response shutdown() {
        checkPermission(Permission.ADMIN);
        EventBusHolder.publish(new ShutdownEvent());
        return ResponseFactory.noContent().build();
    }

    @Override
    public Response getInfo() {
        // The file is read on each call. Its version property becomes the reported version, and a
        // missing key leaves the version null.
        ClassPathResource releasePropertyFile = new ClassPathResource("com/torrotro/deployit/release.properties");
        Properties properties = new Properties();
        InputStream in = null;
        try {
            in = releasePropertyFile.getInputStream();
            properties.load(in);
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setVersion(properties.getProperty("version"));
            return ResponseFactory.ok(serverInfo).build();
        } catch (IOException e) {
            // A missing or unreadable file ends in a DeployitException wrapping the IOException.
            throw new DeployitException(e);
        } finally {
            // closeQuietly accepts null, which covers the case where opening the stream failed and
            // in was never assigned.
            Closeables.closeQuietly(in);
        }
    }

    @Override
    public Response gc() {
        // Only administrators may start a garbage collection run, and the response has no content.
        checkPermission(Permission.ADMIN);
        garbageCollectionService.runGarbageCollector();
        return ResponseFactory.noContent().build();
    }
}
