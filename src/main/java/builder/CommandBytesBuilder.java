package builder;

import data.CommandBytes;

import java.io.ByteArrayOutputStream;

/**
 * Builds a command's bytes: a fixed prefix followed by its parameters, in the order appended.
 */
public class CommandBytesBuilder {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private CommandBytesBuilder(byte[] prefix) {
        out.write(prefix, 0, prefix.length);
    }

    public static CommandBytesBuilder of(byte[] prefix) {
        return new CommandBytesBuilder(prefix);
    }

    public CommandBytesBuilder appendByte(byte b) {
        out.write(b);
        return this;
    }

    public CommandBytesBuilder appendBytes(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /**
     * Appends an int parameter as the one byte that ESC/POS parameters take: its low 8 bits.
     */
    public CommandBytesBuilder appendInt(int value) {
        out.write(value & 0xFF);
        return this;
    }

    public CommandBytes build() {
        return new CommandBytes(out.toByteArray());
    }
}
