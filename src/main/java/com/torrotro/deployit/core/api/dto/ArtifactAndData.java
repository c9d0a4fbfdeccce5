package com.torrotro.deployit.core.api.dto;

import javax.ws.rs.FormParam;

import org.jboss.resteasy.annotations.providers.multipart.PartType;

/**
 * A multipart form: the artifact as XML in part "artifact", the content of its file in part "data".
 */
public class ArtifactAndData {

    @FormParam("artifact")
    @PartType("application/xml")
    private ArtifactDto artifact;

    @FormParam("data")
    @PartType("application/octet-stream")
    private byte[] data;

    public ArtifactDto getArtifact() {
        return artifact;
    }

    public byte[] getData() {
        return data;
    }
}
