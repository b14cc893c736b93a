// Stand-in for the encoder library com.alllink.encodelib, which is not served; written from its
// caller in BlePlugin, whose bytes2List takes exactly 26 bytes: count, opcode, uk2, the address
// bytes, groupIndex, the payloadlength2 bytes, payloadlength1, src, zeros to the end.
package com.alllink.encodelib;

import java.nio.ByteBuffer;

public class Tool1 {
    public static byte[] encode(int count, int opcode, int uk2, byte[] address, int groupIndex,
                                byte[] payloadlength2, int payloadlength1, int src) {
        return ByteBuffer.allocate(26)
                .put((byte) count).put((byte) opcode).put((byte) uk2).put(address)
                .put((byte) groupIndex).put(payloadlength2).put((byte) payloadlength1).put((byte) src)
                .array();
    }
}
