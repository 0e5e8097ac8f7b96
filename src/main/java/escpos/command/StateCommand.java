package escpos.command;

import protocol.RawCommand;

/**
 * Parameterless command whose bytes never vary. Each call returns a new array.
 */
public class StateCommand extends RawCommand {

    public static StateCommandBuilder builder() {
        return new StateCommandBuilder();
    }

    @Override
    public byte[] getRawBytes() {
        return new byte[]{0x10, -0x01, 0x40};
    }

    public static class StateCommandBuilder {

        public StateCommand build() {
            return new StateCommand();
        }

        public String toString() {
            return "EState.EStateBuilder()";
        }
    }
}
