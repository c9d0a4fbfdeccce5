package com.torrotro.deployit.plugin.generic.freemarker;

import com.torrotro.overthere.OverthereFile;

/**
 * Puts a file that a template refers to on the host.
 */
public interface FileUploader {

    /** Returns the path of the uploaded file on the host. */
    String upload(OverthereFile file);
}
