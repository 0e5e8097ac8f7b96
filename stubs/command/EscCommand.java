// Stand-in for the ESC/POS command builder of the printer maker's SDK that JBEscPrinter (type 219)
// uses (the SDK is not served). Encodes after ESC/POS's published syntax: ESC @, GS v 0 raster
// images, ESC d line feeds and GS FF label feeds.
package command;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class EscCommand {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private void add(int... values) {
        for (int v : values) {
            bytes.write(v);
        }
    }

    /** ESC @: resets the printer's mode settings. */
    public void addInitialize() {
        add(0x1B, 0x40);
    }

    /**
     * GS v 0 raster image, one bit per dot, most significant bit leftmost: dark pixels (luminance
     * below 128, alpha at least 128) print, at normal density (m = 0); normalSize is not used
     * (JBEscPrinter passes true).
     */
    public void addBitmap(Bitmap bitmap, boolean normalSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        add(0x1D, 0x76, 0x30, 0, rowBytes & 0xFF, (rowBytes >> 8) & 0xFF, h & 0xFF, (h >> 8) & 0xFF);
        for (int row = 0; row < h; row++) {
            for (int b = 0; b < rowBytes; b++) {
                int value = 0;
                for (int bit = 0; bit < 8 && b * 8 + bit < w; bit++) {
                    int p = pixels[row * w + b * 8 + bit];
                    int luma = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                    if ((p >>> 24) >= 128 && luma < 128) {
                        value |= 0x80 >> bit;
                    }
                }
                add(value);
            }
        }
    }

    /** GS FF once per label: feeds the label to the start of the next one. */
    public void addLabelFeed(int labels) {
        for (int i = 0; i < labels; i++) {
            add(0x1D, 0x0C);
        }
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public void addFeedLines(int lines) {
        add(0x1B, 0x64, lines & 0xFF);
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
