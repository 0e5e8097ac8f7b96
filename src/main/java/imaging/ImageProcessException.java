package imaging;

/**
 * An image could not be turned into print data.
 */
public class ImageProcessException extends Exception {

    public ImageProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
