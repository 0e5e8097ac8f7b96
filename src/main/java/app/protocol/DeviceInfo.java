package app.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * The printer's answer to the info query 10 04 08: eight bytes,
 * 08 (echo), width in dots (2 bytes LE), dpi (2 bytes LE), supported-function bits (3 bytes LE:
 * bit n set means function n is supported; function 8 is global printing).
 */
public class DeviceInfo {
    public int maxPrintWidth;
    public int dpi;
    public final List<Integer> supportedFunctions = new ArrayList<>();

    public boolean parse(byte[] reply) {
        if (reply == null || reply.length < 8 || reply[0] != 0x08) {
            return false;
        }
        maxPrintWidth = (reply[1] & 0xff) | (reply[2] & 0xff) << 8;
        dpi = (reply[3] & 0xff) | (reply[4] & 0xff) << 8;
        int bits = (reply[5] & 0xff) | (reply[6] & 0xff) << 8 | (reply[7] & 0xff) << 16;
        supportedFunctions.clear();
        for (int i = 0; i < 24; i++) {
            if ((bits & (1 << i)) != 0) {
                supportedFunctions.add(i);
            }
        }
        return true;
    }

    public int getWidth() {
        return maxPrintWidth;
    }

    public int getDpi() {
        return dpi;
    }

    public List<Integer> getSupportedFunctions() {
        return supportedFunctions;
    }
}
