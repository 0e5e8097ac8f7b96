package escpos.command;

import protocol.RawCommand;

/**
 * Parameterless command with four fixed bytes, returned as a new array on each call.
 */
public class StopJobCommand extends RawCommand {

    public static StopJobCommandBuilder builder() {
        return new StopJobCommandBuilder();
    }

    @Override
    public byte[] getRawBytes() {
        return new byte[]{0x10, -0x1, -0x02, 0x45};
    }

    public static class StopJobCommandBuilder {

        public StopJobCommand build() {
            return new StopJobCommand();
        }

        public String toString() {
            return "EStopJob.EStopJobBuilder()";
        }
    }
}
