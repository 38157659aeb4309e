/*
 * Holds the six-byte frame header shared by every push message: length, version and op code, each
 * a 16-bit value. sink writes them in that order through DataOutputStream, which is big-endian.
 * fromBytes reads them back in the same order from a ByteBuffer, advancing its position by six
 * bytes.
 */
package com.tencent.oma.push.message;

import com.tencent.oma.push.util.Objects;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MessageHeader {
    private short length;
    /**
     * Outgoing headers carry version 200 unless it is set otherwise; fromBytes overwrites it with
     * whatever the peer sent.
     */
    private short version = 200;
    private short opCode;

    public void sink(DataOutputStream dos) throws IOException {
        dos.writeShort(length);
        dos.writeShort(version);
        dos.writeShort(opCode);
    }

    public static MessageHeader fromBytes(ByteBuffer buffer) {
        MessageHeader header = new MessageHeader();
        header.length = buffer.getShort();
        header.version = buffer.getShort();
        header.opCode = buffer.getShort();
        return header;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public short getOpCode() {
        return opCode;
    }

    public void setOpCode(short opCode) {
        this.opCode = opCode;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("length", length);
        helper.add("version", version);
        helper.add("opCode", opCode);
        return helper.toString();
    }

    /**
     * These are the op codes that PushMessage.deserializeResponse switches on; ACK has no case
     * there and is only written by PushAckResponse.
     */
    public interface OpCode {
        short REGISTER = 0x0101;
        short HEARTBEAT = 0x0102;
        short PUSH = 0x0203;
        short ACK = 0x0204;
    }
}
