package app.printer2;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.util.Arrays;

/**
 * Compresses image data.
 *
 */
public class Compressor {

    /**
     * Compresses the given bytes; returns null for null input.
     */
    public byte[] compress(byte[] data) {

        if (data == null) {
            return null;
        }

        // The buffer starts at 40000 bytes, or the whole input when that is larger: 50000 input
        // bytes give a 50000-byte buffer. It doubles whenever the output fills it.
        int capacity = 40000;
        int inputLen = data.length;
        if (inputLen > capacity) {
            capacity = inputLen;
        }

        byte[] output = new byte[capacity];
        ZStream jzlib = new ZStream();

        jzlib.deflateInit(JZlib.Z_DEFAULT_COMPRESSION, 10, 8);

        jzlib.next_in = data;
        jzlib.next_in_index = 0;

        jzlib.next_out = output;
        jzlib.next_out_index = 0;

        while (jzlib.total_in != inputLen) {
            if (jzlib.next_out_index == output.length) jzlib.next_out = output = Arrays.copyOf(output, output.length * 2);
            jzlib.avail_out = 1;
            jzlib.avail_in = 1;
            jzlib.deflate(JZlib.Z_NO_FLUSH);
        }

        do {
            if (jzlib.next_out_index == output.length) jzlib.next_out = output = Arrays.copyOf(output, output.length * 2);
            jzlib.avail_out = 1;
        } while (jzlib.deflate(JZlib.Z_FINISH) != JZlib.Z_STREAM_END);

        jzlib.deflateEnd();

        int outputLen = (int) jzlib.total_out;

        // The result is cut to the length taken from total_out, so the unused tail of the buffer is never
        // returned.
        byte[] slice = new byte[outputLen];

        System.arraycopy(output, 0, slice, 0, outputLen);

        return slice;
    }
}
