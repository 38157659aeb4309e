/*
 * Carries one message pushed by the server. readFrom decodes the body after the header: a flag
 * byte, a four-byte sequence, a two-byte length and that many bytes of UTF-8 text.
 */
package com.tencent.oma.push.message;

import com.tencent.oma.push.util.Objects;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PushRequest extends PushMessage {

    private byte flag;
    private int  seq;
    private String pushMsg;

    public PushRequest(byte flag, int seq, String pushMsg) {
        this.flag = flag;
        this.seq = seq;
        this.pushMsg = pushMsg;
    }

    private PushRequest() {
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("flag", flag);
        helper.add("seq", seq);
        helper.add("pushMsg", pushMsg);
        return helper.toString();
    }

    public byte getFlag() {
        return flag;
    }

    public int getSeq() {
        return seq;
    }

    public String getPushMsg() {
        return pushMsg;
    }

    public static PushRequest readFrom(MessageHeader header, ByteBuffer buffer)
            throws IOException {
        PushRequest request = new PushRequest();
        request.header = header;
        request.flag = buffer.get();
        request.seq = buffer.getInt();
        // For example, the bytes 00 05 followed by the five bytes of "hello" give len 5 and a
        // pushMsg of "hello". If the buffer holds fewer bytes than len, get throws
        // BufferUnderflowException.
        int len = buffer.getShort();
        byte[] buf = new byte[len];
        buffer.get(buf);

        request.pushMsg = new String(buf, Charset.forName("utf-8"));
        return request;
    }
}
