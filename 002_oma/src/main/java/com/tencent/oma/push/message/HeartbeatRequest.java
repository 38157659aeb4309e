/*
 * Builds the single heartbeat frame sent to the push server. One shared instance is created lazily
 * on the first getInstance call through the holder class. It carries a header with the heartbeat
 * op code and serializes to STX, the six header bytes and ETX.
 */
package com.tencent.oma.push.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HeartbeatRequest extends PushMessage {
    private static final class Holder {
        private static final HeartbeatRequest instance = new HeartbeatRequest();
    }

    public static HeartbeatRequest getInstance() {
        return Holder.instance;
    }

    private HeartbeatRequest() {
        header.setOpCode(MessageHeader.OpCode.HEARTBEAT);
        // Eight bytes is the whole frame: STX 1 + header 6 + ETX 1.
        header.setLength((short) 8);
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            out.write(STX);
            header.sink(out);
            out.write(ETX);
            out.flush();
            // Any write failure is printed and falls through to return null, so callers get null
            // instead of an exception.
            return byteStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }
}
