package escpos.command;

import protocol.RawCommand;

public class EnableCommand extends RawCommand {

    public static EnableCommandBuilder builder() {
        return new EnableCommandBuilder();
    }

    @Override
    public byte[] getRawBytes() {
        // Fixed bytes with no parameters. A new array is returned on every call, so callers may
        // modify it freely.
        return new byte[]{0x10, -0x01, -0x02, 0x01};
    }

    public static class EnableCommandBuilder {

        public EnableCommand build() {
            return new EnableCommand();
        }

        public String toString() {
            return "EEnable.EEnableBuilder()";
        }
    }
}
