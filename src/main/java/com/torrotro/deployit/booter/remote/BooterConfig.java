/*
 * Holds the connection settings the client uses to reach the server and turns them into a base
 * URL. Values are set only through the Builder, which fills one private instance. The protocol
 * defaults to HTTP, and the other fields stay null or zero until set.
 */
package com.torrotro.deployit.booter.remote;

/**
 * Where and as whom the client reaches the server: protocol, host, port, the server's web context root and the
 * login. Built with {@link #builder()}.
 */
public class BooterConfig {

    public enum Protocol {
        HTTP, HTTPS
    }

    private Protocol protocol = Protocol.HTTP;
    private String host;
    private int port;
    private String context;
    private String username;
    private String password;

    private BooterConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The URL of the server's web context root, without a trailing slash, e.g. http://localhost:4516. */
    public String getUrl() {
        String path = context == null ? "" : context.trim();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() > 0 && !path.startsWith("/")) {
            path = "/" + path;
        }
        return protocol.name().toLowerCase() + "://" + host + ":" + port + path;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        /**
         * build returns this same object, so calls made on the builder after build still change
         * the config it returned.
         */
        private final BooterConfig config = new BooterConfig();

        public Builder withHost(String host) {
            config.host = host;
            return this;
        }

        public Builder withPort(int port) {
            config.port = port;
            return this;
        }

        public Builder withContext(String context) {
            config.context = context;
            return this;
        }

        public Builder withProtocol(Protocol protocol) {
            config.protocol = protocol;
            return this;
        }

        public Builder withCredentials(String username, String password) {
            config.username = username;
            config.password = password;
            return this;
        }

        public BooterConfig build() {
            return config;
        }
    }
}
