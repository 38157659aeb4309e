/*
 * Base for every framed push message: it owns the header, the STX and ETX frame markers, and the
 * entry point that turns a parsed header plus the remaining body bytes into the matching response
 * type. Subclasses that are sent override toBytes; the default returns null.
 */
package com.tencent.oma.push.message;

import com.tencent.oma.log.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class PushMessage {

    protected MessageHeader header = new MessageHeader();
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;

    public short getCommand() {
        return header.getOpCode();
    }

    /**
     * Serialize the object to a byte array. It should be implemented by
     * subclass.
     */
    public byte[] toBytes() {
        return null;
    }

    public static PushMessage deserializeResponse(MessageHeader header,
            ByteBuffer buffer) throws IOException {
        // Masking to 16 bits gives a non-negative int for the switch, and the known op codes are
        // all positive. Any other code, ACK included, is logged and yields null.
        int cmd = header.getOpCode() & 0xFFFF;
        switch (cmd) {
            case MessageHeader.OpCode.REGISTER:
                return RegisterResponse.readFrom(header, buffer);
            case MessageHeader.OpCode.HEARTBEAT:
                return HeartbeatResponse.readFrom(header, buffer);
            case MessageHeader.OpCode.PUSH:
                return PushRequest.readFrom(header, buffer);
            default:
                Log.e("receive unknown response : "+cmd);
        }
        return null;
    }

}
