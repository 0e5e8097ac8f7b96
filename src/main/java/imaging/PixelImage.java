package imaging;

/**
 * A {@link PrinterImage} held in memory as an ARGB array, row by row; the filters write their
 * output into one.
 */
public class PixelImage implements PrinterImage {

    private final int width;
    private final int height;
    private final int[] pixels;

    public PixelImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void getPixels(int x, int y, int width, int height, int[] pixels, int offset, int stride) {
        for (int row = 0; row < height; row++) {
            System.arraycopy(this.pixels, (y + row) * this.width + x, pixels, offset + row * stride, width);
        }
    }
}
