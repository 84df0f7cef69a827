// Stand-in for the outside RPC library's "not connected" exception, written from the plug-in's
// callers (ObvivexBuilder catches it around Client.disconnect()).
package com.iscobol.rpc.dualrpc.client;

import java.io.IOException;

/**
 * Thrown when a remote-compiler client is used while it has no connection: disconnect() on a
 * client that is not connected, compile() before connect(), or a compile() that was cut short
 * because another thread called disconnect().
 */
public class NotConnectedException extends IOException {
    private static final long serialVersionUID = 1L;

    public NotConnectedException() {
        super("not connected");
    }

    public NotConnectedException(String message) {
        super(message);
    }
}
