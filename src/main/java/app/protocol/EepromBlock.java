package app.protocol;

import java.util.Arrays;

/**
 * A block of the printer's stored settings, read with 10 04 09. The reply is 09 (echo), a status
 * byte (0 = read), then the block's bytes.
 */
public class EepromBlock {
    public byte[] data;

    public byte[] buildReadCommand() {
        return new byte[]{0x10, 0x04, 0x09};
    }

    public boolean parse(byte[] reply) {
        if (reply == null || reply.length < 2 || reply[0] != 0x09 || reply[1] != 0x00) {
            return false;
        }
        data = Arrays.copyOfRange(reply, 2, reply.length);
        return true;
    }
}
