// Stand-in for the TSPL helper of the printer maker's SDK that SoonMarkPrint (type 211) uses (the
// SDK is not served): each call gives one TSPL command after the language's published syntax,
// ending CR LF.
package tspl;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public final class TsplHelper {
    private TsplHelper() {
    }

    private static byte[] command(String text) {
        return (text + "\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static String mm(Number value) {
        return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() + " mm";
    }

    /** SIZE: label width and height in millimetres. */
    public static byte[] pageSetup(int width, int height) {
        return command("SIZE " + width + " mm," + height + " mm");
    }

    /** GAP: gap between labels and its offset, in millimetres. */
    public static byte[] gap(Number gap, Number offset) {
        return command("GAP " + mm(gap) + "," + mm(offset));
    }

    /** BLINE: black mark height and its offset, in millimetres. */
    public static byte[] bline(Number height, Number offset) {
        return command("BLINE " + mm(height) + "," + mm(offset));
    }

    public static byte[] cls() {
        return command("CLS");
    }

    /** PRINT n: prints the label n times. */
    public static byte[] printN(int copies) {
        return command("PRINT " + copies);
    }
}
