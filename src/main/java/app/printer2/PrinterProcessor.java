package app.printer2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import imaging.GreyConfig;
import imaging.ImageProcessException;
import imaging.ImageSource;
import imaging.PrinterImage;
import imaging.ProcessResult;
import imaging.ProcessedImage;
import imaging.filter.GreyFilter;
import imaging.filter.ReverseFilter;

/**
 * Image processing,include threshold, gray, etc
 *
 */
public class PrinterProcessor {

    /**
     * Printer command set.
     */
    public String command;
    /**
     * Gray threshold.
     */
    public int threshold;
    /**
     * Whether the output is compressed.
     */
    public boolean compress;
    /**
     * Whether the image is reversed.
     */
    public boolean reverse;
    /**
     * Whether 4-bit gray output is produced.
     */
    public boolean gray;

    /**
     * @param command
     *         printer command set
     * @param threshold
     *         Image threshold
     * @param compress
     *         whether to compress
     * @param reverse
     *         whether to reverse
     * @param gray
     *         whether to produce gray output
     */
    public PrinterProcessor(String command, int threshold, boolean compress, boolean reverse,
        boolean gray) {
        this.command = command;
        this.threshold = threshold;
        this.compress = compress;
        this.reverse = reverse;
        this.gray = gray;
    }

    /**
     * Returns the default command.
     *
     * @return {@code "tspl"}
     */
    public static String defaultCommand() {
        return "tspl";
    }

    /**
     * Returns the default compress flag.
     *
     * @return {@code true}
     */
    public static boolean defaultCompress() {
        return true;
    }

    /**
     * Returns the default gray flag.
     *
     * @return {@code false}
     */
    public static boolean defaultGray() {
        return false;
    }

    /**
     * Returns the default reverse flag.
     *
     * @return {@code false}
     */
    public static boolean defaultReverse() {
        return false;
    }

    /**
     * Get the default threshold.
     */
    public static int defaultThreshold() {
        // In 1-bit output, a pixel whose average channel is below 190 prints black.
        return 190;
    }

    /**
     * Converts a pixel to a 4-bit gray value.
     *
     * @param pix
     *         the RGB pixel
     *
     * @return the gray value
     */
    public static byte toGrayByte(int pix) {
        return rgbToGrayByte(pix);
    }

    /**
     * Returns the default command.
     *
     * @return {@code tspl} string command.
     */
    public static String getDefaultCommand() {
        return defaultCommand();
    }

    /**
     * Returns the default threshold.
     *
     * @return the default threshold.
     */
    public static int getDefaultThreshold() {
        return defaultThreshold();
    }

    /**
     * Returns the default compress flag.
     *
     * @return the default compress flag.
     */
    public static boolean getDefaultCompress() {
        return defaultCompress();
    }

    /**
     * Returns the default reverse flag.
     *
     * @return the default reverse flag.
     */
    public static boolean getDefaultReverse() {
        return defaultReverse();
    }

    /**
     * Returns the default gray flag.
     *
     * @return the default gray flag.
     */
    public static boolean getDefaultGray() {
        return defaultGray();
    }

    /**
     * Returns a new {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Converts an RGB pixel to an inverted 4-bit gray level.
     *
     * @param pixel The RGB pixel.
     *
     * @return the inverted gray level shifted to 4 bits.
     */
    public static byte rgbToGrayByte(int pixel) {
        // The alpha byte is ignored; only the three color channels count.
        int r = (pixel >> 16) & 0xff;
        int g = (pixel >> 8) & 0xff;
        int b = pixel & 0xff;
        // The average is inverted, so black gives 255 and white gives 0. For example, 0x808080
        // averages 128 and becomes 127.
        int gray = 255 - ((r + g + b) / 3);
        // Keeping the top four bits limits the result to 0..15 so it fits a nibble; 127 becomes 7.
        gray = gray >> 4;
        return (byte) gray;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o
     *         the reference object with which to compare.
     *
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     *
     * @see #hashCode()
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PrinterProcessor)) {
            return false;
        }
        final PrinterProcessor other = (PrinterProcessor) o;
        // canEqual lets a subclass refuse equality with a plain PrinterProcessor, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getThreshold() != other.getThreshold()) {
            return false;
        }
        if (this.isCompress() != other.isCompress()) {
            return false;
        }
        if (this.isReverse() != other.isReverse()) {
            return false;
        }
        if (this.isGray() != other.isGray()) {
            return false;
        }
        // command is compared last and may be null; two null commands count as equal.
        final Object thisCommand = this.getCommand();
        final Object otherCommand = other.getCommand();
        if (thisCommand == null) {
            if (otherCommand == null) {
                return true;
            }
        } else if (thisCommand.equals(otherCommand)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object.
     *
     * @see Object#equals(Object)
     */
    @Override
    public int hashCode() {
        // This must hash the same five fields that equals compares, and a field added to one must
        // go into the other. Booleans hash to 79 or 97, and a null command to 43.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getThreshold();
        result = result * PRIME + (this.isCompress() ? 79 : 97);
        result = result * PRIME + (this.isReverse() ? 79 : 97);
        result = result * PRIME + (this.isGray() ? 79 : 97);
        final Object command = this.getCommand();
        result = result * PRIME + (command == null ? 43 : command.hashCode());
        return result;
    }

    /**
     * Returns whether the other object is a PrinterProcessor.
     *
     * @param other
     *         the object to check
     *
     * @return {@code true} if {@code other} is a PrinterProcessor
     */
    public boolean canEqual(final Object other) {
        return other instanceof PrinterProcessor;
    }

    /**
     * Converts a bitmap to 4-bit gray bytes, two pixels per byte, one row per task.
     *
     * @param bitmap
     *         the source bitmap
     *
     * @return the gray bytes
     */
    public byte[] toBitmapBytesParallel(PrinterImage bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Two pixels per byte, rounded up: width 5 gives 3 bytes per row, and the last low nibble
        // is padding.
        int bytesPerRow = (width + 1) / 2;
        byte[] out = new byte[bytesPerRow * height];
        final int[] pixels = new int[width * height];
        bitmap.getPixels(0, 0, width, height, pixels, 0, width);
        // One thread per available processor, with one task queued for each row.
        ExecutorService executorService =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (int i = 0; i < height; i++) {
            final int row = i;
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    // Each task writes only its own row's byte range of out and only reads pixels,
                    // so the tasks need no locking.
                    int offset = row * bytesPerRow;
                    for (int col = 0; col < width; col += 2) {
                        int pix1 = pixels[row * width + col];
                        // -1 pads an odd last column; r, g and b are all 255, so it converts to
                        // gray 0 and the padding nibble is 0.
                        int pix2 = col + 1 < width ? pixels[row * width + col + 1] : -1;
                        // Two pixels ONTO 1 byte
                        byte g1 = toGrayByte(pix1);
                        byte g2 = toGrayByte(pix2);
                        // The left pixel goes in the high nibble and the right pixel in the low
                        // nibble.
                        out[col / 2 + offset] = (byte) ((g1 << 4) | (g2 & 0xF));
                    }
                }
            });
        }
        /* wait parallel executor finish */
        executorService.shutdown();
        try {
            // Waits at most one minute for the row tasks. An interrupt ends the wait, and the
            // interrupt flag is set again for the caller.
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /**
     * Converts a bitmap to 1-bit print bytes.
     *
     * @param bitmap
     *         the source bitmap
     * @param threshold
     *         gray values below it become black
     *
     * @return the print bytes
     *
     * @throws ImageProcessException
     *         if conversion fails
     */
    public final byte[] toPrintBytes(PrinterImage bitmap, int threshold) throws ImageProcessException {

        // For tspl without compression the bytes are inverted
        if (this.command.equals("tspl") && !this.compress) {
            // command must not be null here, because equals is called on it; the "tspl" match is
            // case-sensitive.
            return invert(toBitmapBytes(bitmap, threshold));
        }

        return toBitmapBytes(bitmap, threshold);
    }

    /**
     * Converts a bitmap to 1-bit bytes, eight pixels per byte, most significant bit first.
     *
     * @param bitmap
     *         the source bitmap
     * @param threshold
     *         gray values below it set the bit
     *
     * @return the bitmap bytes
     *
     * @throws ImageProcessException
     *         if conversion fails
     */

    public final byte[] toBitmapBytes(PrinterImage bitmap, int threshold) throws ImageProcessException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        try {
            // 每个byte8个bit，每个bit表示1个点。
            int widthBytes = 0;
            // Rows are rounded up to whole bytes: width 10 gives 2 bytes per row, and the last 6
            // bits stay 0.
            if ((width) % 8 == 0) {
                widthBytes = width / 8;
            } else {
                widthBytes = width / 8 + 1;
            }
            byte[] data = new byte[widthBytes * height];
            int i = 0;
            for (int row = 0; row < height; ++row) {

                // j counts pixels 1..8 within the current byte; the ninth pixel moves i on to the
                // next byte.
                int j = 0;
                // 每一个点，0则代表白色，1代表黑色。
                for (int col = 0; col < width; ++col) {
                    j++;
                    if (j > 8) {
                        i++;
                        j = 1;
                    }
                    int pix = bitmap.getPixel(col, row);

                    // Opaque white pixels are skipped
                    if (pix != -1) {

                        // Alpha is masked out, and only exactly -1 is skipped above, so a
                        // transparent dark pixel still sets its bit.
                        int red = (pix & 0x00ff0000) >> 16;
                        int green = (pix & 0x0000ff00) >> 8;
                        int blue = pix & 0x000000ff;
                        int gray = (red + green + blue) / 3;
                        // The test is strictly below: with threshold 190, an average of 190 stays
                        // clear and 189 sets the bit.
                        if (gray < threshold) {

                            // Bit 8-j puts the first pixel of each byte in the most significant
                            // bit; j=1 sets 0x80.
                            data[i] |= 1 << (8 - j);

                        }
                    }
                }

                // Moves i to the next row's first byte, so rows never share a byte even when the
                // width is not a multiple of 8.
                i = widthBytes * (row + 1);
            }

            return data;
        } catch (Exception ex) {
            // Any exception in the conversion is rethrown as ImageProcessException, given the
            // original message and exception.
            throw new ImageProcessException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the bitwise inverse of the given bytes.
     *
     * @param bitmap
     *         the bytes to invert, may be null
     *
     * @return the inverted bytes, or null for null input
     */
    public final byte[] invert(byte[] bitmap) {
        if (bitmap == null) {
            return null;
        }

        byte[] data = new byte[bitmap.length];

        for (int i = 0; i < bitmap.length; i++) {
            // ~ flips all eight bits, so 0x0F becomes 0xF0. The input array is left unchanged.
            data[i] = (byte) ~bitmap[i];
        }
        return data;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Returns threshold of image.
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * Print all image information.
     *
     * @return A string representation of this object.
     */
    @Override
    public String toString() {
        return "IprtPrinterProcesser(command=" + this.getCommand() + ", threshold="
            + this.getThreshold() + ", compress=" + this.isCompress() + ", reverse="
            + this.isReverse() + ", gray=" + this.isGray() + ")";
    }

    /**
     * Returns whether the output is compressed.
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * Returns whether 4-bit gray output is produced.
     *
     * @return the gray flag.
     */
    public boolean isGray() {
        return gray;
    }

    /**
     * Returns whether the image is reversed.
     *
     * @return the reverse flag.
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Converts the input image to gray scale and then to print bytes.
     *
     * @param input
     *         the input image
     *
     * @return the processing result
     *
     * @throws ImageProcessException
     *         if conversion fails
     */
    public ProcessResult process(ImageSource input) throws ImageProcessException {
        // Gray conversion runs first with this threshold. The second argument is non-null only
        // when reverse is set.
        ProcessResult grey = new GreyFilter(
            GreyConfig.builder().threshold(this.threshold).method(GreyConfig.Method.AVG).build(),
            this.reverse ? new ReverseFilter() : null).apply(input);
        // A null getImage() is reported through the returned result, with grey.getMessage() in the
        // message. Nothing is thrown, and the later steps are skipped.
        if (grey.getImage() == null) {
            return ProcessResult.builder().source(input.getImage())
                .message("Failed to process gray scale:" + grey.getMessage()).build();
        }
        ProcessedImage greyImage = grey.getImage();
        PrinterImage gray = (PrinterImage) greyImage.getData();
        byte[] out;
        // gray selects 4-bit output with two pixels per byte. Otherwise the output is 1-bit,
        // inverted for uncompressed tspl.
        if (this.gray) {
            out = toBitmapBytesParallel(gray);
        } else {
            out = toPrintBytes(gray, this.threshold);
        }
        // When compress is set, either output format is compressed.
        byte[] data = this.compress ? new Compressor().compress(out) : out;
        return ProcessResult.builder().source(input.getImage()).image(ProcessedImage.builder().data(data)
            .width(greyImage.getWidth()).height(greyImage.getHeight()).build()).build();
    }

    /**
     * Builds a {@link PrinterProcessor}; unset values take the defaults.
     */
    public static class Builder {

        /**
         * Each *Set flag tells build whether its value was given, so an explicit 0 or false is
         * kept rather than replaced by the default.
         */
        public boolean commandSet;
        public String command;
        public boolean thresholdSet;
        public int threshold;
        public boolean compressSet;
        public boolean compress;
        public boolean reverseSet;
        public boolean reverse;
        public boolean graySet;
        public boolean gray;

        public Builder() {
        }

        /**
         * Returns new PrinterProcessor
         *
         * @return new PrinterProcessor
         */
        public PrinterProcessor build() {
            // Unset values take the defaults: "tspl", threshold 190, compress on, reverse off,
            // gray off.
            String commandValue = this.command;
            if (!this.commandSet) {
                commandValue = PrinterProcessor.getDefaultCommand();
            }
            int thresholdValue = this.threshold;
            if (!this.thresholdSet) {
                thresholdValue = PrinterProcessor.getDefaultThreshold();
            }
            boolean compressValue = this.compress;
            if (!this.compressSet) {
                compressValue = PrinterProcessor.getDefaultCompress();
            }
            boolean reverseValue = this.reverse;
            if (!this.reverseSet) {
                reverseValue = PrinterProcessor.getDefaultReverse();
            }
            boolean grayValue = this.gray;
            if (!this.graySet) {
                grayValue = PrinterProcessor.getDefaultGray();
            }
            return new PrinterProcessor(commandValue, thresholdValue, compressValue, reverseValue,
                grayValue);
        }

        /**
         * Sets the command.
         *
         * @param command
         *         the command
         */
        public PrinterProcessor.Builder setCommand(String command) {
            this.command = command;
            this.commandSet = true;
            return this;
        }

        /**
         * Sets the compress flag.
         *
         * @param compress
         *         the compress flag
         */
        public PrinterProcessor.Builder setCompress(boolean compress) {
            this.compress = compress;
            this.compressSet = true;
            return this;
        }

        /**
         * Sets the reverse flag.
         *
         * @param reverse
         *         the reverse flag
         */
        public PrinterProcessor.Builder setReverse(boolean reverse) {
            this.reverse = reverse;
            this.reverseSet = true;
            return this;
        }

        /**
         * Sets the threshold.
         */
        public PrinterProcessor.Builder setThreshold(int threshold) {
            this.threshold = threshold;
            this.thresholdSet = true;
            return this;
        }

        /**
         * Print image information
         *
         * @return image information.
         */
        @Override
        public String toString() {
            return "IprtPrinterProcesser.IprtPrinterProcesserBuilder(command$value=" + this.command
                + ", threshold$value=" + this.threshold + ", compress$value=" + this.compress
                + ", reverse$value=" + this.reverse + ", gray$value=" + this.gray + ")";
        }
    }
}
