package escpos.command;

import builder.CommandBytesBuilder;
import data.CommandBytes;

/**
 * Fixed four-byte prefix followed by thickness written with appendInt, rather than cast down to
 * one byte as in LineDotCommand.
 */
public class ThicknessCommand extends PrintCommand {

    public int thickness;

    public ThicknessCommand(int thickness) {
        this.thickness = thickness;
    }

    public static ThicknessCommandBuilder builder() {
        return new ThicknessCommandBuilder();
    }

    public boolean canEqual(final Object other) {
        return other instanceof ThicknessCommand;
    }

    public int getThickness() {
        return this.thickness;
    }

    public byte[] getBytes() {
        return new byte[]{0x10, -0x1, 0x10, 0x00};
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ThicknessCommand)) {
            return false;
        }
        ThicknessCommand other = (ThicknessCommand)o;
        // canEqual lets a subclass refuse equality, which keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (getThickness() != other.getThickness()) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        // Only thickness contributes, matching equals: thickness 2 hashes to 61.
        result = result * 59 + getThickness();
        return result;
    }

    @Override
    public CommandBytes toBytes() {
        return CommandBytesBuilder.of(this.getBytes())
                .appendInt(thickness)
                .build();
    }

    public String toString() {
        return "EThickness(thickness=" + getThickness() + ")";
    }

    public static class ThicknessCommandBuilder {
        public int thickness;

        public ThicknessCommandBuilder thickness(final int thickness) {
            this.thickness = thickness;
            return this;
        }

        public ThicknessCommand build() {
            return new ThicknessCommand(this.thickness);
        }

        public String toString() {
            return "EThickness.EThicknessBuilder(thickness=" + this.thickness + ")";
        }
    }
}
