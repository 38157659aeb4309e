/*
 * Checks the byte layout of push frames. Requests encode STX, a 6-byte header whose length counts
 * the whole frame, the body and ETX. Responses decode by the opcode in the header. The header
 * holds three shorts: length, version and opcode.
 */
package com.tencent.oma.push.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The frames of message/*.java: STX, header (length of the whole frame, version, opcode), body, ETX.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    private static void assertFrame(byte[] frame, short opCode) {
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        assertEquals(PushMessage.STX, buffer.get());
        // fromBytes reads the three header shorts that follow STX.
        MessageHeader header = MessageHeader.fromBytes(buffer);
        assertEquals(frame.length, header.getLength());
        // Every request frame here carries version 200.
        assertEquals(200, header.getVersion());
        assertEquals(opCode, header.getOpCode());
        assertEquals(PushMessage.ETX, frame[frame.length - 1]);
    }

    @Test
    public void requestsCountTheWholeFrameInTheirLength() {
        byte[] register = new RegisterRequest.MessageBuilder().bizType((short) 7).userId(9)
                .devId("box-001".getBytes(StandardCharsets.UTF_8)).build().toBytes();
        assertFrame(register, MessageHeader.OpCode.REGISTER);
        // The body starts after STX (1 byte) and the 6-byte header, at offset 7. Its length leaves
        // out those 7 bytes and the trailing ETX, hence length minus 8.
        ByteBuffer body = ByteBuffer.wrap(register, 7, register.length - 8);
        assertEquals(7, body.getShort());
        assertEquals(9, body.getInt());
        // The device id field is a fixed 32 bytes; trim removes any space or control-character
        // padding after the text.
        byte[] devId = new byte[32];
        body.get(devId);
        assertEquals("box-001", new String(devId, StandardCharsets.UTF_8).trim());

        assertFrame(HeartbeatRequest.getInstance().toBytes(), MessageHeader.OpCode.HEARTBEAT);
        byte[] ack = new PushAckResponse(42).toBytes();
        assertFrame(ack, MessageHeader.OpCode.ACK);
        // The ack body is the 4-byte sequence number at offset 7.
        assertEquals(42, ByteBuffer.wrap(ack, 7, 4).getInt());
    }

    @Test
    public void responsesAreDecodedByOpCode() throws Exception {
        byte[] msg = "hello".getBytes(StandardCharsets.UTF_8);
        // A push body is a flag byte, a sequence int, a message-length short and the message, so 7
        // bytes before the text.
        ByteBuffer body = ByteBuffer.allocate(7 + msg.length).put((byte) 1).putInt(5).putShort((short) msg.length).put(msg);
        // Length 20 matches a full frame: 1 STX + 6 header + 12 body (7 + 5 for hello) + 1 ETX.
        MessageHeader header = MessageHeader.fromBytes(ByteBuffer.allocate(6).putShort((short) 20).putShort((short) 200)
                .putShort(MessageHeader.OpCode.PUSH).flip());
        PushRequest push = (PushRequest) PushMessage.deserializeResponse(header, body.flip());
        assertEquals(1, push.getFlag());
        assertEquals(5, push.getSeq());
        assertEquals("hello", push.getPushMsg());

        // The header is reused; only its opcode chooses the decoder.
        header.setOpCode(MessageHeader.OpCode.REGISTER);
        RegisterResponse register = (RegisterResponse) PushMessage.deserializeResponse(header,
                ByteBuffer.wrap(new byte[]{3}));
        assertEquals(3, register.getResult());

        header.setOpCode(MessageHeader.OpCode.ACK);
        // An ACK opcode decodes to null rather than to a message.
        assertNull(PushMessage.deserializeResponse(header, ByteBuffer.wrap(new byte[0])));
        // A frame with no body is 1 + 6 + 1 = 8 bytes, and its length field holds that 8.
        assertArrayEquals(new byte[]{2, 0, 8, 0, (byte) 200, 1, 2, 3}, HeartbeatRequest.getInstance().toBytes());
    }
}
