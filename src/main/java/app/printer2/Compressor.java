package app.printer2;

import H1.l_2;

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

        // The buffer holds at least 40000 bytes, or the whole input when that is larger: 50000
        // input bytes give a 50000-byte buffer.
        int capacity = 40000;
        int inputLen = data.length;
        if (inputLen > capacity) {
            capacity = inputLen;
        }

        byte[] output = new byte[capacity];
        l_2 jzlib = new l_2();

        jzlib.c(-1, 10, 8);

        jzlib.a = data;
        jzlib.b = 0;

        jzlib.e = output;
        jzlib.f = 0;

        while (jzlib.d != inputLen && jzlib.h < capacity) {
            jzlib.g = 1;
            jzlib.c = 1;
            jzlib.a(0);
        }

        do {
            jzlib.g = 1;
        } while (jzlib.a(4) != 1);

        jzlib.b();

        int outputLen = (int) jzlib.h;

        // The result is cut to the length taken from h, so the unused tail of the buffer is never
        // returned.
        byte[] slice = new byte[outputLen];

        System.arraycopy(output, 0, slice, 0, outputLen);

        return slice;
    }
}
