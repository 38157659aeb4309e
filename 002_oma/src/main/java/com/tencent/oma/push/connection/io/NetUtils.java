/*
 * Connects a non-blocking socket within a deadline by waiting on a selector until the connect
 * finishes.
 */
package com.tencent.oma.push.connection.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class NetUtils {

    /**
     * Connects a socket whose channel is non-blocking, waiting at most timeout milliseconds.
     *
     * @throws SocketTimeoutException when the connection is not made in time
     */
    public static void connect(Socket socket, InetSocketAddress address, int timeout) throws IOException {
        // An unresolved address fails at once as UnknownHostException, not after the timeout.
        if (address.isUnresolved()) {
            throw new UnknownHostException(address.getHostName());
        }
        // The socket must come from an open non-blocking SocketChannel, since a plain Socket has
        // no channel.
        SocketChannel channel = socket.getChannel();
        // A non-blocking connect returns true only when it completed at once.
        if (channel.connect(address)) {
            return;
        }
        Selector selector = Selector.open();
        try {
            channel.register(selector, SelectionKey.OP_CONNECT);
            long deadline = System.currentTimeMillis() + timeout;
            // finishConnect throws if the connect failed, for example when it is refused, which
            // ends the loop with that exception.
            while (!channel.finishConnect()) {
                long left = deadline - System.currentTimeMillis();
                // left is checked before select because select(0) would wait without limit.
                if (left <= 0) {
                    throw new SocketTimeoutException(timeout + " millis timeout while connecting to " + address);
                }
                selector.select(left);
                // Clearing the selected keys lets the next select block again instead of returning
                // at once.
                selector.selectedKeys().clear();
            }
        } finally {
            // On every exit, including timeout, the key is cancelled and the selector closed.
            SelectionKey key = channel.keyFor(selector);
            if (key != null) {
                key.cancel();
            }
            selector.close();
        }
    }
}
