package escpos.command;

import protocol.RawCommand;

/**
 * Parameterless command: the same two bytes are sent every time, in a new array per call.
 */
public class PositionCommand extends RawCommand {

    public static PositionCommandBuilder builder() {
        return new PositionCommandBuilder();
    }

    @Override
    public byte[] getRawBytes() {
        return new byte[] {0x1D, 0x0C}; // GS FF
    }

    public static class PositionCommandBuilder {

        public PositionCommand build() {
            return new PositionCommand();
        }

        public String toString() {
            return "EPosition.EPositionBuilder()";
        }
    }
}
