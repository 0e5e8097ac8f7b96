// Stand-in for the bitmap helper of the printer maker's SDK that the JB drivers (JBPrinter,
// JBCpclPrinter) call before building a CPCL graphic (the SDK is not served): flattens the picture
// onto white paper and turns it grey, so the encoders only have to apply a threshold.
package imaging;

import android.graphics.Bitmap;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** A grey ARGB_8888 copy of bitmap; transparent pixels come out white. */
    public static Bitmap prepare(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            int grey = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            grey = (grey * a + 255 * (255 - a)) / 255;
            pixels[i] = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
