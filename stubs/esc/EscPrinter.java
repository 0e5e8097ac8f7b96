// Stand-in for the ESC printer SDK's printer object (the maker's SDK is not served): collects the
// escpos.command commands' bytes, sends them on flush and reads the printer's reply.
package esc;

import channel.BluetoothChannel;
import escpos.command.BatteryVolumeCommand;
import escpos.command.EnableCommand;
import escpos.command.ImageCommand;
import escpos.command.LineDotCommand;
import escpos.command.LocationCommand;
import escpos.command.PositionCommand;
import escpos.command.StateCommand;
import escpos.command.StopJobCommand;
import escpos.command.ThicknessCommand;
import protocol.EStatelessPrinterCommand;
import protocol.RawCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EscPrinter {
    /** ESC @: clears the print buffer and resets the modes. */
    private static final byte[] INITIALIZE = {0x1B, 0x40};
    /** How long readBytes waits for the printer to start answering. */
    private static final long READ_TIMEOUT_MS = 3000;

    private final BluetoothChannel channel;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    EscPrinter(BluetoothChannel channel) {
        this.channel = channel;
    }

    private EscPrinter add(byte[] bytes) {
        synchronized (pending) {
            pending.write(bytes, 0, bytes.length);
        }
        return this;
    }

    private EscPrinter add(EStatelessPrinterCommand command) {
        return add(command.toBytes().getBytes());
    }

    private EscPrinter add(RawCommand command) {
        return add(command.getRawBytes());
    }

    public EscPrinter initialize() {
        return add(INITIALIZE);
    }

    public EscPrinter enable() {
        return add(EnableCommand.builder().build());
    }

    public EscPrinter location(LocationCommand command) {
        return add(command);
    }

    public EscPrinter image(ImageCommand command) {
        return add(command);
    }

    /** Moves the paper to the start of the next label. */
    public EscPrinter nextLabel() {
        return add(PositionCommand.builder().build());
    }

    /** Feeds the paper by dots. */
    public EscPrinter feed(int dots) {
        return add(LineDotCommand.builder().dot(dots).build());
    }

    /** Print density level. */
    public EscPrinter density(int level) {
        return add(ThicknessCommand.builder().thickness(level).build());
    }

    public EscPrinter requestStatus() {
        return add(StateCommand.builder().build());
    }

    /** Asks for the status at the end of the job. */
    public EscPrinter requestEndStatus() {
        return add(StopJobCommand.builder().build());
    }

    public EscPrinter requestBattery() {
        return add(BatteryVolumeCommand.builder().build());
    }

    /**
     * Sends the commands collected so far. Replies received before this are dropped, so readBytes
     * returns what the printer answers to them. When the link is gone the bytes are lost.
     */
    public void flush() {
        byte[] bytes;
        synchronized (pending) {
            bytes = pending.toByteArray();
            pending.reset();
        }
        channel.clearReplies();
        try {
            channel.write(bytes);
        } catch (IOException e) {
            // Nothing to send them on.
        }
    }

    /** The printer's reply since the last flush; empty when it sends none in time. */
    public byte[] readBytes() throws IOException {
        return channel.readReply(READ_TIMEOUT_MS);
    }
}
