package escpos.command;

import app.printer2.PrinterProcessor;
import builder.CommandBytesBuilder;
import data.CommandBytes;
import imaging.ImageSource;
import imaging.PrinterImage;
import imaging.ProcessedImage;

import java.util.Arrays;

/**
 * Turns one image into a single raster command. The header bytes and the byte order of the size
 * fields differ between the compressed and uncompressed forms.
 */
public class ImageCommand extends PrintCommand {

    public enum ImageMode {
        NORMAL(0), DOUBLE_WIDTH(1), DOUBLE_HEIGHT(2), DOUBLE_WIDTH_HEIGHT(3);

        private final int mode;

        ImageMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }

        public static ImageMode[] all() {
            return new ImageMode[]{NORMAL, DOUBLE_WIDTH, DOUBLE_HEIGHT, DOUBLE_WIDTH_HEIGHT};
        }
    }

    public PrinterImage image;
    public ImageMode mode;
    public boolean compress;
    public boolean reverse;
    public int grayThreshold;
    /**
     * Used by build whenever modeSet is false.
     */
    public static ImageMode getDefaultMode() {
        return ImageMode.NORMAL;
    }

    /**
     * Used by build whenever grayThresholdSet is false.
     */
    public static int getDefaultGrayThreshold() {
        return 190;
    }

    public ImageCommand(PrinterImage image, ImageMode mode, boolean compress, boolean reverse, int grayThreshold) {
        this.image = image;
        this.mode = mode;
        this.compress = compress;
        this.reverse = reverse;
        this.grayThreshold = grayThreshold;
    }

    public static ImageCommandBuilder builder() {
        return new ImageCommandBuilder();
    }

    public static class ImageCommandBuilder {
        public PrinterImage image;
        public boolean modeSet;
        public ImageMode mode;
        public boolean compress;
        public boolean reverse;
        public boolean grayThresholdSet;
        public int grayThreshold;

        public ImageCommandBuilder image(final PrinterImage image) {
            this.image = image;
            return this;
        }

        public ImageCommandBuilder compress(final boolean compress) {
            this.compress = compress;
            return this;
        }

        /**
         * Mode and threshold come from the fields only when their matching Set flag is true.
         * Otherwise the defaults are used.
         */
        public ImageCommand build() {
            ImageMode mode = this.mode;
            if (!this.modeSet) {
                mode = ImageCommand.getDefaultMode();
            }
            int grayThreshold = this.grayThreshold;
            if (!this.grayThresholdSet) {
                grayThreshold = ImageCommand.getDefaultGrayThreshold();
            }
            return new ImageCommand(this.image, mode, this.compress, this.reverse, grayThreshold);
        }

        @Override
        public String toString() {
            return "EImage.EImageBuilder(image=" + this.image + ", mode$value=" + this.mode + ", compress=" + this.compress + ", reverse=" + this.reverse + ", grayThreshold$value=" + this.grayThreshold + ")";
        }
    }

    public byte[] getHeaderBytes() {
        byte[] bytes;
        if (this.compress) {
            bytes = new byte[]{31, 0};
        } else {
            bytes = new byte[]{29, 118, 48};
        }
        return bytes;
    }

    @Override
    public CommandBytes toBytes() {
        // reverse color and compress
        PrinterProcessor imageProcessor = PrinterProcessor.builder()
                .setCommand("esc")
                .setThreshold(grayThreshold)
                .setReverse(reverse)
                .setCompress(compress)
                .build();

        ProcessedImage processedImage;
        // Processing failures are thrown as an unchecked exception, so toBytes declares none.
        try {
            processedImage = imageProcessor.process(new ImageSource(this.image)).getImage();
        } catch (Exception e) {
            throw new RuntimeException("Process image failed");
        }
        if (processedImage == null) {
            throw new RuntimeException("Wrong image data");
        }
        // Width in bytes of 8 dots, rounded up: width 384 gives 48, width 385 gives 49.
        int widthBytes = processedImage.getWidth() % 8 != 0 ? (processedImage.getWidth() / 8 + 1) : processedImage.getWidth() / 8;
        int height = processedImage.getHeight();

        if (this.compress) {
            // Width and height are written high byte first, so a width of 300 bytes gives 1 then 44. Subtraction
            // binds before the shift, so the 4-byte big-endian length is the data length minus 2.
            // The first two data bytes are skipped and not counted. Data shorter than 2 bytes
            // makes copyOfRange throw.
            return CommandBytesBuilder.of(getHeaderBytes())
                    .appendByte((byte) (widthBytes / 256))
                    .appendByte((byte) (widthBytes % 256))
                    .appendByte((byte) (height / 256))
                    .appendByte((byte) (height % 256))
                    .appendByte((byte) ((((byte[]) processedImage.getData()).length - 2 >> 24) & 0xFF))
                    .appendByte((byte) ((((byte[]) processedImage.getData()).length - 2 >> 16) & 0xFF))
                    .appendByte((byte) ((((byte[]) processedImage.getData()).length - 2 >> 8) & 0xFF))
                    .appendByte((byte) ((((byte[]) processedImage.getData()).length - 2) & 0xFF))
                    .appendBytes(Arrays.copyOfRange((byte[]) processedImage.getData(), 2, ((byte[]) processedImage.getData()).length))
                    .build();
        } else {
            // The mode byte comes first. Width and height are then written low byte first: height
            // 300 gives 44 then 1. The full data is appended with nothing skipped.
            return CommandBytesBuilder.of(getHeaderBytes())
                    .appendByte((byte) mode.getMode())
                    .appendByte((byte) (widthBytes % 256))
                    .appendByte((byte) (widthBytes / 256))
                    .appendByte((byte) (height % 256))
                    .appendByte((byte) (height / 256))
                    .appendBytes((byte[]) processedImage.getData())
                    .build();
        }
    }
}
