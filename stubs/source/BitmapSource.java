// Stand-in for the ESC printer SDK's bitmap image source (the maker's SDK is not served): a
// PrinterImage over an android Bitmap.
package source;

import android.graphics.Bitmap;

import imaging.PrinterImage;

public class BitmapSource implements PrinterImage {
    private final Bitmap bitmap;

    public BitmapSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getPixel(int x, int y) {
        return bitmap.getPixel(x, y);
    }

    @Override
    public void getPixels(int x, int y, int width, int height, int[] pixels, int offset, int stride) {
        bitmap.getPixels(pixels, offset, stride, x, y, width, height);
    }
}
