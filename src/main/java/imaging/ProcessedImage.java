package imaging;

/**
 * The output of one processing step: its size in dots and its data, a {@link PrinterImage} after a
 * filter or the print bytes (byte[]) after PrinterProcessor.
 */
public class ProcessedImage {

    private final int width;
    private final int height;
    private final Object data;

    public ProcessedImage(int width, int height, Object data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Object getData() {
        return data;
    }

    public static class Builder {
        private int width;
        private int height;
        private Object data;

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder data(Object data) {
            this.data = data;
            return this;
        }

        public ProcessedImage build() {
            return new ProcessedImage(width, height, data);
        }
    }
}
