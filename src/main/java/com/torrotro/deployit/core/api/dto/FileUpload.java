package com.torrotro.deployit.core.api.dto;

import java.io.InputStream;

import javax.ws.rs.FormParam;

import org.jboss.resteasy.annotations.providers.multipart.PartType;

/**
 * A multipart form: the content of the package file in part "fileData".
 */
public class FileUpload {

    @FormParam("fileData")
    @PartType("application/octet-stream")
    private InputStream fileData;

    public InputStream getFileData() {
        return fileData;
    }
}
