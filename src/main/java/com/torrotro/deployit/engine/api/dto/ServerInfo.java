/*
 * Carries the server version for ServerService.getInfo, written as a server-info element.
 */
package com.torrotro.deployit.engine.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("server-info")
public class ServerInfo {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // A null version prints as the word null at the end.
        return "Deployit server version " + version;
    }
}
