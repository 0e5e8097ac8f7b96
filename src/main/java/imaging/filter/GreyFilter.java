package imaging.filter;

import imaging.GreyConfig;
import imaging.ImageSource;
import imaging.PixelImage;
import imaging.PrinterImage;
import imaging.ProcessResult;
import imaging.ProcessedImage;

/**
 * Turns an image into grey: each pixel's red, green and blue become its grey level, computed by the
 * config's method; alpha is kept. A reverse filter, when given, then inverts the grey image.
 */
public class GreyFilter {

    private final GreyConfig config;
    private final ReverseFilter reverse;

    public GreyFilter(GreyConfig config, ReverseFilter reverse) {
        this.config = config;
        this.reverse = reverse;
    }

    /**
     * The result holds the grey image as a {@link PrinterImage}; when the source cannot be read,
     * it holds no image and a message instead.
     */
    public ProcessResult apply(ImageSource input) {
        PrinterImage source = input.getImage();
        if (source == null) {
            return ProcessResult.builder().message("no image").build();
        }
        try {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(0, 0, width, height, pixels, 0, width);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = grey(pixels[i]);
            }
            PrinterImage grey = new PixelImage(width, height, pixels);
            if (reverse != null) {
                grey = reverse.apply(grey);
            }
            return ProcessResult.builder().source(source).image(ProcessedImage.builder()
                .data(grey).width(width).height(height).build()).build();
        } catch (RuntimeException e) {
            return ProcessResult.builder().source(source).message(String.valueOf(e)).build();
        }
    }

    private int grey(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        int level;
        switch (config.getMethod()) {
            case AVG:
            default:
                level = (r + g + b) / 3;
        }
        return (pixel & 0xFF000000) | (level << 16) | (level << 8) | level;
    }
}
