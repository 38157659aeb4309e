/*
 * Builds the registration frame: MessageBuilder fills a private instance field by field. toBytes
 * derives the header length from the auth bytes, then writes STX, header, business type, user id,
 * the 32-byte device id, the reserved int, a one-byte auth length, the auth bytes and ETX. Unset
 * fields go out as zero.
 */
package com.tencent.oma.push.message;

import com.tencent.oma.push.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class RegisterRequest extends PushMessage{

    private short bizType;
    private int userId;
    /**
     * The array is fixed at 32 bytes so the wire layout never varies; devId copies into it rather
     * than replacing it.
     */
    private byte[] devId = new byte[32];
    private int reserved;
    private byte[] auth;
    private static final String authStr = "YOUR_AUTH_KEY";
    /**
     * FIX_LENGTH is 51: header 6, bizType 2, userId 4, devId 32, reserved 4, auth length 1, and
     * STX plus ETX 2. With a 10-byte auth the header length becomes 61.
     */
    private static final int FIX_LENGTH = 6+2+4+32+4+1+2;//header+body+STX/ETX, +auth's length

    private RegisterRequest() {
        // Unless auth is called on the builder, the UTF-8 bytes of this constant are sent.
        auth = authStr.getBytes(Charset.forName("utf-8"));
        header.setOpCode(MessageHeader.OpCode.REGISTER);
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int length = FIX_LENGTH+auth.length;
        header.setLength((short)length);

        try {
            dos.writeByte(STX);
            header.sink(dos);
            dos.writeShort(bizType);
            dos.writeInt(userId);
            dos.write(devId);
            dos.writeInt(reserved);
            // writeByte keeps only the low eight bits, so auth must stay under 256 bytes for this
            // prefix to match the bytes that follow.
            dos.writeByte(auth.length);
            dos.write(auth);
            dos.writeByte(ETX);
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("bid", bizType);
        helper.add("uin", userId);
        helper.add("did", devId);
        helper.add("reserved", reserved);
        helper.add("auth", auth);
        return helper.toString();
    }

    public static class MessageBuilder {
        private RegisterRequest message;

        public MessageBuilder() {
            message = new RegisterRequest();
        }

        public MessageBuilder bizType(short type) {
            message.bizType = type;
            return this;
        }

        public MessageBuilder userId(int id) {
            message.userId = id;
            return this;
        }

        /**
         * set device id, those array's length is less than 32 bytes, fill it
         * into message; otherwise the only first 32 bytes will be fill in.
         */
        public MessageBuilder devId(byte[] id) {
            // Copies at most 32 bytes. A shorter id leaves the rest of the array as it was (zero
            // unless an earlier call wrote it), and a null id throws NullPointerException.
            int len = Math.min(id.length, message.devId.length);
            System.arraycopy(id, 0, message.devId, 0, len);
            return this;
        }

        public MessageBuilder reserved(int reserved) {
            message.reserved = reserved;
            return this;
        }

        public MessageBuilder auth(String auth) {
            message.auth = auth.getBytes(Charset.forName("utf-8"));
            return this;
        }

        /**
         * Returns the same instance every time, so calling builder methods after build changes a
         * request that was already returned.
         */
        public RegisterRequest build() {
            return message;
        }
    }
}
