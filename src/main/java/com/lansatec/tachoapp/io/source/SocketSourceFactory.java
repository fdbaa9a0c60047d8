/*
 * Opens a new blocking socket to the configured host and port on every call;
 * HandshakeServerConnection calls it for each connection attempt.
 */
package com.lansatec.tachoapp.io.source;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the TCP connection to the configured server.
 */
public class SocketSourceFactory {

    private final String host;
    private final Integer port;

    public SocketSourceFactory(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    public Socket create() throws IOException {
        return new Socket(host, port);
    }
}
