package imaging;

/**
 * The result of a processing run: the source image, and either the processed image or, when the
 * run failed, a null image and a message that tells why.
 */
public class ProcessResult {

    private final PrinterImage source;
    private final ProcessedImage image;
    private final String message;

    public ProcessResult(PrinterImage source, ProcessedImage image, String message) {
        this.source = source;
        this.image = image;
        this.message = message;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ProcessedImage getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private PrinterImage source;
        private ProcessedImage image;
        private String message;

        public Builder source(PrinterImage source) {
            this.source = source;
            return this;
        }

        public Builder image(ProcessedImage image) {
            this.image = image;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public ProcessResult build() {
            return new ProcessResult(source, image, message);
        }
    }
}
