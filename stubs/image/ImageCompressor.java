// Stand-in for the image compressor of the printer maker's SDK that JBTsplPrinter (type 220,
// compress 1) uses (the SDK is not served): turns a bitmap into TSPL BITMAP rows and deflates them
// with zlib.
package image;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class ImageCompressor {
    private ImageCompressor() {
    }

    /**
     * Rows of (width + 7) / 8 bytes, most significant bit leftmost, a 0 bit for a dark pixel
     * (luminance below 128, alpha at least 128) as TSPL prints it, zlib-compressed.
     */
    public static byte[] compress(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rows = new byte[rowBytes * h];
        java.util.Arrays.fill(rows, (byte) 0xFF);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = pixels[row * w + col];
                int luma = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                if ((p >>> 24) >= 128 && luma < 128) {
                    rows[row * rowBytes + col / 8] &= (byte) ~(0x80 >> (col % 8));
                }
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
