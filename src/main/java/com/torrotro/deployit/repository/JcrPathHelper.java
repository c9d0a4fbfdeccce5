package com.torrotro.deployit.repository;

/**
 * A CI id is its JCR path without the leading slash, e.g. "Environments/Dev" is "/Environments/Dev".
 */
public class JcrPathHelper {

    public static String getAbsolutePathFromId(String id) {
        return id.startsWith("/") ? id : "/" + id;
    }

    public static String getIdFromAbsolutePath(String absolutePath) {
        return absolutePath.startsWith("/") ? absolutePath.substring(1) : absolutePath;
    }
}
