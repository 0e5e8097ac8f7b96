package imaging;

/**
 * The input of an image processing run: the image to process.
 */
public class ImageSource {

    private final PrinterImage image;

    public ImageSource(PrinterImage image) {
        this.image = image;
    }

    public PrinterImage getImage() {
        return image;
    }
}
