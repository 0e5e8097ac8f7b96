// Stand-in for the FST printer maker's MPL-series driver (not served by any registry), used by
// FSTPrinter (type 105) for devices named "MPL...". Own code written from the driver's calls: it
// connects over Bluetooth RFCOMM (SPP) and sends a CPCL label piece by piece (sizes given in mm,
// sent in dots at 8 per mm): the header on setupPage, each bitmap as CG, and PRINT on print.
package fst;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MplDriver extends BluetoothLink {
    private static final int DOTS_PER_MM = 8;

    public synchronized void connect(String mac) throws IOException {
        open(BluetoothAdapter.getDefaultAdapter(), mac);
    }

    /** Starts a label of width x height mm, printed copies times. */
    public synchronized void setupPage(double width, double height, int copies) throws IOException {
        send("! 0 200 200 " + dots(height) + " " + copies + "\r\nPAGE-WIDTH " + dots(width) + "\r\n", null);
    }

    /** Sends the bitmap at x,y (mm) as CG, its dark pixels printing; invert is not used. */
    public synchronized void drawBitmap(double x, double y, Bitmap bitmap, boolean invert) throws IOException {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), bw = (w + 7) / 8;
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[bw * h];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int p = px[r * w + c];
                int grey = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if ((p >>> 24) >= 128 && grey < 128) {
                    data[r * bw + c / 8] |= (byte) (0x80 >> (c % 8));
                }
            }
        }
        send("CG " + bw + " " + h + " " + dots(x) + " " + dots(y) + " ", data);
    }

    /** Ends the label: labelType 0 continuous, 1 gap (GAP-SENSE, FORM), 2 black mark (BAR-SENSE, FORM). */
    public synchronized void print(int labelType) throws IOException {
        String sense = labelType == 1 ? "GAP-SENSE\r\n" : labelType == 2 ? "BAR-SENSE\r\n" : "";
        send(sense + (sense.isEmpty() ? "" : "FORM\r\n") + "PRINT\r\n", null);
    }

    private static long dots(double mm) {
        return Math.round(mm * DOTS_PER_MM);
    }

    private void send(String text, byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        if (data != null) {
            out.write(data);
            out.write(new byte[]{'\r', '\n'});
        }
        write(out.toByteArray());
    }
}
