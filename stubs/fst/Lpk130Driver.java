// Stand-in for the FST printer maker's LPK-series driver (not served by any registry), used by
// FSTPrinter (type 105) for devices named "LPK...". Own code written from the driver's calls: it
// connects over Bluetooth RFCOMM (SPP), draws bitmaps into a page of 1-bit dots and prints the page
// as ESC/POS raster (ESC @, GS v 0), feeding to the next label for label paper (GS FF).
package fst;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Lpk130Driver extends BluetoothLink {
    private int widthBytes;
    private int height;
    private byte[] page;

    /** FSTPrinter passes no context; the default Bluetooth adapter is used. */
    public Lpk130Driver(Context context) {
    }

    public synchronized void connect(String mac) throws IOException {
        open(BluetoothAdapter.getDefaultAdapter(), mac);
    }

    public synchronized void setupPage(int width, int height) {
        this.widthBytes = (width + 7) / 8;
        this.height = height;
        this.page = new byte[widthBytes * height];
    }

    /** Draws the bitmap's dark pixels onto the page at x,y (dots); what falls outside is cut. */
    public synchronized void drawBitmap(int x, int y, Bitmap bitmap) {
        if (page == null) {
            throw new IllegalStateException("no page");
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int p = px[r * w + c], row = y + r, col = x + c;
                int grey = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if ((p >>> 24) >= 128 && grey < 128 && row >= 0 && row < height && col >= 0 && col < widthBytes * 8) {
                    page[row * widthBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
    }

    /**
     * Prints the page; labelType 1 (gap) and 2 (black mark) then feed to the next label, 0
     * (continuous) does not. feed adds that many dot rows of paper feed (ESC J) after it.
     */
    public synchronized void print(int feed, int labelType) throws IOException {
        if (socket == null || page == null) {
            throw new IOException("not connected or no page");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, '@'});
        out.write(new byte[]{0x1D, 'v', '0', 0, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)});
        out.write(page);
        if (labelType == 1 || labelType == 2) out.write(new byte[]{0x1D, 0x0C});
        if (feed > 0) out.write(new byte[]{0x1B, 'J', (byte) Math.min(feed, 255)});
        write(out.toByteArray());
    }
}
