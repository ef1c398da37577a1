package ru.caldebex.launcher.server;

/**
 * Host and port of one favorite server.
 */
public final class ServerAddress {
    public String host;
    public int port;

    /**
     * Any host text and any int port are taken as given.
     */
    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
