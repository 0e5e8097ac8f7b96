package data;

/**
 * The encoded bytes of one command.
 */
public class CommandBytes {

    private final byte[] bytes;

    public CommandBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
