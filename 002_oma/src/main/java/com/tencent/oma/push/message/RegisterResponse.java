/*
 * Wraps the server's answer to registration: readFrom consumes one result byte from the body and
 * keeps the already parsed header, so the buffer advances by exactly one byte.
 */
package com.tencent.oma.push.message;

import com.tencent.oma.push.util.Objects;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RegisterResponse extends PushMessage {

        private byte result;

        public byte getResult() {
            return result;
        }

        @Override
        public String toString() {
            Objects.ToStringHelper helper = Objects.toStringHelper(this);
            helper.add("result", result);
            return helper.toString();
        }

        public static RegisterResponse readFrom(MessageHeader header,
                ByteBuffer buffer) throws IOException {
            RegisterResponse response = new RegisterResponse();
            response.result = buffer.get();
            response.header = header;
            return response;
        }

}
