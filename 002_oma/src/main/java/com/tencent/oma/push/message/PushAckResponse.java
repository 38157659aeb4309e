/*
 * Acknowledges a received push by sending its sequence number back to the server, framed as STX,
 * the header with the ACK op code, the four-byte sequence and ETX.
 */
package com.tencent.oma.push.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PushAckResponse extends PushMessage {

    private int  seq;

    public PushAckResponse(int seq) {
        this.seq = seq;
        header.setOpCode(MessageHeader.OpCode.ACK);
        // Twelve bytes is the whole frame: STX 1 + header 6 + seq 4 + ETX 1; this must change if
        // the body grows.
        header.setLength((short) 12);
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            out.write(PushMessage.STX);
            header.sink(out);
            out.writeInt(seq);
            out.write(PushMessage.ETX);
            out.flush();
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
