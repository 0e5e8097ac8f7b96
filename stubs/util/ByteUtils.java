// Stand-in for the ESC printer SDK's byte helpers (the maker's SDK is not served).
package util;

import java.util.Arrays;

public class ByteUtils {
    /** The bytes from index from (inclusive) to to (exclusive). */
    public static byte[] slice(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
