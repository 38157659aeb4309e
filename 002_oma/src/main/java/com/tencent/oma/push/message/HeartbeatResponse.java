/*
 * Represents the server's heartbeat reply, which has no body: readFrom only attaches the already
 * parsed header and reads nothing from the buffer, so the buffer position is left unchanged.
 */
package com.tencent.oma.push.message;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HeartbeatResponse extends PushMessage {

    private HeartbeatResponse() {
    }

    @Override
    public String toString() {
        //There isn't any field in message HeartbeatResponse.
        return getClass().getSimpleName();
    }

    public static HeartbeatResponse readFrom(MessageHeader header,
            ByteBuffer buffer) throws IOException{
        HeartbeatResponse response = new HeartbeatResponse();
        response.header = header;
        return response;
    }
}
