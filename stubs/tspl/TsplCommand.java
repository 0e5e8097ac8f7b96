// Stand-in for the TSPL command builder of the printer maker's SDK that JBTsplPrinter (type 220)
// uses (the SDK is not served). Builds TSPL after the language's published syntax (SIZE, GAP,
// BLINE, SPEED, DENSITY, CLS, BITMAP), each command ending CR LF.
package tspl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class TsplCommand {
    /** BITMAP modes: 0 overwrites the image buffer, 3 does the same with zlib-compressed data. */
    public enum Mode {
        OVERWRITE(0), OVERWRITE_COMPRESS(3);

        final int value;

        Mode(int value) {
            this.value = value;
        }
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private void add(String command) {
        byte[] b = (command + "\r\n").getBytes(StandardCharsets.US_ASCII);
        bytes.write(b, 0, b.length);
    }

    /** Label width and height in millimetres. */
    public void setSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    /** CLS: clears the image buffer. */
    public void reset() {
        add("CLS");
    }

    /** Gap between labels in millimetres; 0 means continuous paper. */
    public void setGap(int mm) {
        add("GAP " + mm + " mm,0 mm");
    }

    /** Black mark height in millimetres. */
    public void setBLine(int mm) {
        add("BLINE " + mm + " mm,0 mm");
    }

    public void setSpeed(int speed) {
        add("SPEED " + speed);
    }

    public void setDensity(int density) {
        add("DENSITY " + density);
    }

    /**
     * BITMAP x,y,width in bytes,height,mode,length,data. data holds the rows, (width + 7) / 8 bytes
     * each, a 0 bit printing a dot, zlib-compressed; the height is read from the inflated size, and
     * the compressed length goes ahead of the data. zlib is not used (JBTsplPrinter passes true).
     */
    public void image(int x, int y, byte[] data, int width, Mode mode, boolean zlib) {
        int rowBytes = (width + 7) / 8;
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] buffer = new byte[4096];
        int size = 0;
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                size += n;
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("image data is not zlib", e);
        } finally {
            inflater.end();
        }
        String head = "BITMAP " + x + "," + y + "," + rowBytes + "," + size / rowBytes + "," + mode.value + ","
                + data.length + ",";
        byte[] b = head.getBytes(StandardCharsets.US_ASCII);
        bytes.write(b, 0, b.length);
        bytes.write(data, 0, data.length);
        add("");
    }

    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
