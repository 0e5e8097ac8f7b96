package app.protocol;

import java.util.Arrays;

/**
 * A block of the printer's stored settings, read with 10 04 09 and the start address, 16-bit
 * little-endian. The reply is 09 (echo), a status byte (0 = read), then the block's SIZE bytes.
 */
public class EepromBlock {
    public static final int SIZE = 4;
    public byte[] data;

    public byte[] buildReadCommand(int startAddr) {
        return new byte[]{0x10, 0x04, 0x09, (byte) (startAddr & 0xff), (byte) ((startAddr >> 8) & 0xff)};
    }

    public boolean parse(byte[] reply) {
        if (reply == null || reply.length < 2 || reply[0] != 0x09 || reply[1] != 0x00) {
            return false;
        }
        data = Arrays.copyOfRange(reply, 2, reply.length);
        return true;
    }
}
