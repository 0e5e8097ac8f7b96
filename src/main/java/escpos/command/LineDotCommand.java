package escpos.command;

import builder.CommandBytesBuilder;
import data.CommandBytes;

/**
 * Sends a fixed two-byte prefix followed by one parameter byte taken from dot.
 */
public class LineDotCommand extends PrintCommand {

    public int dot;

    public LineDotCommand(int dot) {
        this.dot = dot;
    }

    public static LineDotCommandBuilder builder() {
        return new LineDotCommandBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof LineDotCommand;
    }

    public int getDot() {
        return this.dot;
    }

    public byte[] getBytes() {
        return new byte[]{27, 74};
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LineDotCommand)) {
            return false;
        }
        LineDotCommand other = (LineDotCommand)o;
        // canEqual lets a subclass refuse equality, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getDot() != other.getDot()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        // Only dot contributes, matching equals: dot 5 hashes to 64.
        result = result * 59 + getDot();
        return result;
    }

    @Override
    public CommandBytes toBytes() {
        // The cast keeps only the low 8 bits: dot 300 is sent as 44, and -1 as 0xFF.
        return CommandBytesBuilder.of(this.getBytes())
                .appendByte((byte) dot)
                .build();
    }

    public String toString() {
        return "ELineDot(dot=" + getDot() + ")";
    }

    public static class LineDotCommandBuilder {
        public int dot;

        public LineDotCommandBuilder dot(final int dot) {
            this.dot = dot;
            return this;
        }

        public LineDotCommand build() {
            return new LineDotCommand(this.dot);
        }

        @Override
        public String toString() {
            return "ELineDot.ELineDotBuilder(dot=" + this.dot + ")";
        }
    }
}
