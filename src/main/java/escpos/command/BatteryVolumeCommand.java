package escpos.command;

import protocol.RawCommand;
import query.QueryCommand;

/**
 * Query command with fixed bytes. A new array is built on each call, so callers may modify the
 * result without affecting later sends.
 */
public class BatteryVolumeCommand extends RawCommand implements QueryCommand {

    public static BatteryVolumeCommandBuilder builder() {
        return new BatteryVolumeCommandBuilder();
    }

    @Override
    public byte[] getRawBytes() {
        return new byte[]{0x10, -0x01, 0x50, -0x0F};
    }

    public static class BatteryVolumeCommandBuilder {

        public BatteryVolumeCommand build() {
            return new BatteryVolumeCommand();
        }

        public String toString() {
            return "EBatteryVolume.EBatteryVolumeBuilder()";
        }
    }
}
