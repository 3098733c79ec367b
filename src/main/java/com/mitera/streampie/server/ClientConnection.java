/*
 * Holds a client's network address and port, plus a key string that starts empty and is assigned
 * by callers.
 */
package com.mitera.streampie.server;

import java.net.InetAddress;

public class ClientConnection {

    public String clientKey = "";
    public InetAddress ipAddress;
    public int port;

    public ClientConnection(InetAddress ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;

    }

}
