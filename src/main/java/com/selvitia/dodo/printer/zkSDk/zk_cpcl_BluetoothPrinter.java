package com.selvitia.dodo.printer.zkSDk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

/**
 * Builds the ZK printer's CPCL label: the page size, the graphics drawn into it (CG, binary), and
 * the closing paper mode and PRINT. printByte returns the label; zipCode packs it compressed.
 */
public class zk_cpcl_BluetoothPrinter {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private int pageWidth;
    private int pageHeight;

    public zk_cpcl_BluetoothPrinter(Context context) {
    }

    public void pageSetup(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    /** Draws the bitmap at x,y; a width or height of 0 keeps the bitmap's own size. */
    public void drawGraphic(int x, int y, int width, int height, Bitmap bitmap) {
        if (width > 0 && height > 0 && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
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
        text(body, "CG " + bw + " " + h + " " + x + " " + y + " ");
        body.write(data, 0, data.length);
        text(body, "\r\n");
    }

    /**
     * The whole label: header with the horizontal offset and the quantity (count), the page width,
     * the graphics, then by mode 0 continuous paper, 1 gap labels (GAP-SENSE, FORM) or 2 black
     * marks (BAR-SENSE, FORM), and PRINT.
     */
    public byte[] printByte(int offset, int mode, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        text(out, "! " + offset + " 200 200 " + pageHeight + " " + count + "\r\n");
        text(out, "PAGE-WIDTH " + pageWidth + "\r\n");
        if (mode == 1) text(out, "GAP-SENSE\r\n");
        if (mode == 2) text(out, "BAR-SENSE\r\n");
        byte[] graphics = body.toByteArray();
        out.write(graphics, 0, graphics.length);
        if (mode == 1 || mode == 2) text(out, "FORM\r\n");
        text(out, "PRINT\r\n");
        return out.toByteArray();
    }

    /** Forgets the graphics drawn so far. */
    public void Clear() {
        body.reset();
    }

    /**
     * The label compressed for the printer: ESC 'z', the compressed length (4 bytes, big-endian),
     * then the label deflated in zlib format.
     */
    public byte[] zipCode(byte[] bytes) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buffer);
            packed.write(buffer, 0, n);
        }
        deflater.end();
        int n = packed.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 'z', (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 6);
        byte[] data = packed.toByteArray();
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }
}
