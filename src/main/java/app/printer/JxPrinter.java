package app.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import app.port.ConnectionApi;
import app.protocol.DeviceInfo;

/**
 * One printer behind one port, spoken to through ThermalPrinter (ESC/POS), RasterPrinter (10 22
 * raster blocks), PrinterSettings (10 21 settings) and PrinterStatus2 (queries).
 *
 * Commands of its own follow those families:
 * settings 10 21 id len(2 LE) data: 03 paper type, 04 page setup, 09 gap size (2 LE), 0A print
 * direction (0 normal, 1 turned), 0B page size (width, height: 2 LE each), 0C image window (x, y,
 * width, height: 2 LE each), and setParameter's ids with the value as ASCII text;
 * actions 10 02 arg op, as the status check 10 02 00 'S': 'P' print arg copies, 'E' end the job
 * (the last label goes out to the tear bar), 'B' pull the paper back to the print head, 'F' feed to
 * the start of the next label.
 * TSPL printers get text lines ending in CR LF.
 */
public class JxPrinter {
    private final ConnectionApi port;
    private final ThermalPrinter thermal;
    private final RasterPrinter raster;
    private final PrinterSettings settings;
    private final PrinterStatus2 status;

    public JxPrinter(ConnectionApi port) {
        this.port = port;
        thermal = new ThermalPrinter(port);
        raster = new RasterPrinter(port);
        settings = new PrinterSettings(port);
        status = settings.statusCommands;
    }

    public ConnectionApi getConnectionApi() {
        return port;
    }

    public boolean isConnected() {
        return port.isConnected();
    }

    public boolean sendData(byte[] data) {
        return port.write(data, 0, data.length);
    }

    /** Fills reply with the printer's answer to the last query (up to 20 s). */
    public boolean readStatus(byte[] reply) {
        return thermal.readData(reply);
    }

    /** The printer's width, dpi and functions (query 10 04 08); null when it does not answer. */
    public DeviceInfo readPrinterInfo() {
        return status.readInfo();
    }

    public boolean setParameter(int id, String value) {
        return setting(id, value.getBytes(StandardCharsets.US_ASCII));
    }

    private boolean setting(int id, byte... data) {
        byte[] cmd = new byte[5 + data.length];
        cmd[0] = 0x10;
        cmd[1] = 0x21;
        cmd[2] = (byte) id;
        cmd[3] = (byte) (data.length & 0xff);
        cmd[4] = (byte) ((data.length >> 8) & 0xff);
        System.arraycopy(data, 0, cmd, 5, data.length);
        return port.clearInput() && port.write(cmd, 0, cmd.length);
    }

    private boolean action(int arg, char op) {
        return sendData(new byte[]{0x10, 0x02, (byte) arg, (byte) op});
    }

    private static byte[] le16(int... values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) (values[i] & 0xff);
            out[2 * i + 1] = (byte) ((values[i] >> 8) & 0xff);
        }
        return out;
    }

    public boolean feedPaper(int lines) {
        return thermal.feedPaper(lines);
    }

    public boolean reset() {
        return thermal.initPrinter();
    }

    /** PrinterStatus2.setPosition: mode, forward and backward distance in dots. */
    public boolean positionPaper(int mode, int forward, int backward) {
        return status.setPosition(mode, forward, backward);
    }

    /** Raster blocks after the printer's width has been read once; sn is not sent. */
    public boolean printBitmap(Bitmap bitmap, boolean canZip, String sn) {
        raster.readMaxWidth(status);
        return raster.printBitmap(bitmap, canZip, false, sn);
    }

    public boolean setPaperType(int type) {
        return setting(0x03, (byte) type);
    }

    public boolean setPageSetup(int value) {
        return setting(0x04, (byte) value);
    }

    public boolean setGapSize(int dots) {
        return setting(0x09, le16(dots));
    }

    public boolean finishPrint() {
        return action(0, 'E');
    }

    public boolean rewindPaper() {
        return action(0, 'B');
    }

    /** copies is 1..255 (callers send more as several batches). */
    public boolean printCopies(boolean reverse, int copies) {
        return setting(0x0A, (byte) (reverse ? 1 : 0)) && action(copies, 'P');
    }

    // Page commands (type 101)

    public boolean setupPage(int width, int height) {
        return setting(0x0B, le16(width, height));
    }

    /** The image window, then the image as raster blocks, both cropped to the printer's width (read once). */
    public boolean drawBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        raster.readMaxWidth(status);
        return setting(0x0C, le16(x, y, Math.min(width, raster.maxPrintWidth), height))
                && raster.printBitmap(bitmap, true, false, null);
    }

    /** rotate 1 turns the page; type 0 continuous, 1 gap label, 2 black-mark label. */
    public boolean print(int rotate, int type) {
        return setting(0x0A, (byte) rotate) && setting(0x03, (byte) type) && action(1, 'P');
    }

    public boolean feed() {
        return action(0, 'F');
    }

    // TSPL (type 6 over BLE, type 211)

    public boolean sendCommand(String command) {
        return thermal.sendCommand((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    public boolean setDarkness(int darkness) {
        return setTsplDensity(String.valueOf(darkness));
    }

    public boolean setTsplDensity(String density) {
        return sendCommand("DENSITY " + density);
    }

    public boolean setTsplSpeed(String speed) {
        return sendCommand("SPEED " + speed);
    }

    /** CLS, then BITMAP x,y,width in bytes,height,0 with one bit per dot, 0 = black. */
    public boolean drawTsplBitmap(int x, int y, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        byte[] bits = new byte[rowBytes * h];
        java.util.Arrays.fill(bits, (byte) 0xff);
        for (int row = 0; row < h; row++) {
            for (int k = 0; k < w; k++) {
                int c = bitmap.getPixel(k, row);
                // The same rule as RasterPrinter: opaque and darker than 127 prints.
                if (((c >> 24) & 0xff) > 0
                        && ((c >> 16) & 0xff) * 0.3 + ((c >> 8) & 0xff) * 0.59 + (c & 0xff) * 0.11 < 127) {
                    bits[row * rowBytes + k / 8] &= (byte) ~(128 >> (k % 8));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("CLS\r\nBITMAP " + x + "," + y + "," + rowBytes + "," + h + ",0,")
                .getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        out.write(bits, 0, bits.length);
        out.write('\r');
        out.write('\n');
        return thermal.sendCommand(out.toByteArray());
    }

    /** A reversed page has been turned in its image already, so the page itself is never turned. */
    public boolean printTsplCopies(int copies, boolean reverse) {
        return sendCommand("DIRECTION 0") && sendCommand("PRINT " + copies);
    }

    /** The image as ESC/POS raster (GS v 0). */
    public boolean printRasterBitmap(Bitmap bitmap) {
        return thermal.printBitmap(bitmap);
    }

    public boolean finishRasterPrint() {
        return feed();
    }
}
