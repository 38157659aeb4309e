/*
 * Closes a socket quietly: null is ignored and a failing close is swallowed.
 */
package com.tencent.oma.push.connection.io;

import java.io.IOException;
import java.net.Socket;

public class IOUtils {

    public static void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
