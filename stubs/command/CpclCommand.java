// Stand-in for the CPCL command builder of the printer maker's SDK that JBCpclPrinter (type 221)
// uses (the SDK is not served). Builds a CPCL label after the language's published syntax:
// "! offset 200 200 height qty", PAGE-WIDTH, CG graphics, FORM, PRINT, each line ending CR LF.
package command;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class CpclCommand {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private void line(String text) {
        byte[] b = (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
        bytes.write(b, 0, b.length);
    }

    /** Label header: offset, 200 dpi both ways, label height in dots, quantity. */
    public void addInitializePrinter(int offset, int height, int qty) {
        line("! " + offset + " 200 200 " + height + " " + qty);
    }

    public void addPageWidth(int width) {
        line("PAGE-WIDTH " + width);
    }

    /**
     * A CG graphic (raw bytes) at (x, y): dark pixels (luminance below 128, alpha at least 128)
     * print. inverse and binary are not used (JBCpclPrinter passes false and true).
     */
    public void addBitmap(int x, int y, Bitmap bitmap, boolean inverse, boolean binary) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[rowBytes * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = pixels[row * w + col];
                int luma = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if ((p >>> 24) >= 128 && luma < 128) {
                    data[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
                }
            }
        }
        String head = "CG " + rowBytes + " " + h + " " + x + " " + y + " ";
        byte[] b = head.getBytes(StandardCharsets.US_ASCII);
        bytes.write(b, 0, b.length);
        bytes.write(data, 0, data.length);
        line("");
    }

    /** Ends the label at the top of the next form (gap or mark) when printed. */
    public void addForm() {
        line("FORM");
    }

    public void addPrint() {
        line("PRINT");
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
