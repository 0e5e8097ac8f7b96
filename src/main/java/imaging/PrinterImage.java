package imaging;

/**
 * An image to print, read as ARGB pixels (0xAARRGGBB), as android.graphics.Bitmap gives them.
 */
public interface PrinterImage {

    int getWidth();

    int getHeight();

    /**
     * The ARGB colour of the pixel at column x, row y.
     */
    int getPixel(int x, int y);

    /**
     * Copies the width x height pixels whose top left is (x, y) into pixels, row by row: row r goes
     * to pixels[offset + r * stride].
     */
    void getPixels(int x, int y, int width, int height, int[] pixels, int offset, int stride);
}
