// Stand-in for the encoder library com.alllink.encodelib, which is not served; written from its
// callers in BlePlugin. Each command is a 31-byte legacy advertisement: flags (02 01 06), the header
// of a complete list of 16-bit service UUIDs (1B 03), then the 26-byte command: type, var1 as four
// bytes low byte first, var2, opCode, p0..p6, zeros to the end.
package com.alllink.encodelib;

public class Tool {
    private static final String LIB_VERSION = "encodelib-stub-1.0";

    public static byte[] blevbCommon(int type, long var1, int var2, int opCode,
                                     int p0, int p1, int p2, int p3, int p4, int p5, int p6) {
        byte[] packet = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1B, 0x03, (byte) type,
                (byte) var1, (byte) (var1 >> 8), (byte) (var1 >> 16), (byte) (var1 >> 24),
                (byte) var2, (byte) opCode,
                (byte) p0, (byte) p1, (byte) p2, (byte) p3, (byte) p4, (byte) p5, (byte) p6};
        System.arraycopy(head, 0, packet, 0, head.length);
        return packet;
    }

    public static byte[] blevbDimming(int type, long var1, int var2, int var3, int var4) {
        return blevbCommon(type, var1, var2, 1, var3, var4, 0, 0, 0, 0, 0);
    }

    public static byte[] blevbRgbSwitch(int type, long var1, int var2, int var3, int var4, int var5) {
        return blevbCommon(type, var1, var2, 2, var3, var4, var5, 0, 0, 0, 0);
    }

    public static byte[] blevbRgbAuto(int type, long var1, int var2, boolean flag) {
        return blevbCommon(type, var1, var2, 3, flag ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    public static byte[] blevbAidOnOff(int type, long var1, int var2, boolean flag) {
        return blevbCommon(type, var1, var2, 4, flag ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    public static byte[] blevbDimmingNight(int type, long var1, int var2) {
        return blevbCommon(type, var1, var2, 5, 0, 0, 0, 0, 0, 0, 0);
    }

    public static byte[] blevbLampOnOff(int type, long var1, int var2, boolean flag) {
        return blevbCommon(type, var1, var2, 6, flag ? 1 : 0, 0, 0, 0, 0, 0, 0);
    }

    public static byte[] blevbTimingClose(int type, long var1, int var2, int var3) {
        return blevbCommon(type, var1, var2, 7, var3, 0, 0, 0, 0, 0, 0);
    }

    public static String blevbGetLibVersion() {
        return LIB_VERSION;
    }
}
