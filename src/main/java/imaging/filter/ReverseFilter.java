package imaging.filter;

import imaging.PixelImage;
import imaging.PrinterImage;

/**
 * Reverses an image's colours, black to white and white to black; alpha is kept.
 */
public class ReverseFilter {

    public PrinterImage apply(PrinterImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(0, 0, width, height, pixels, 0, width);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] ^= 0x00FFFFFF;
        }
        return new PixelImage(width, height, pixels);
    }
}
