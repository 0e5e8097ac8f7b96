package transport.core;

import transport.Encoding;

/**
 * A payload's bytes together with the encoding they are in.
 */
public final class EncodedPayload {

    public final Encoding encoding;
    public final byte[] bytes;

    public EncodedPayload(Encoding encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
