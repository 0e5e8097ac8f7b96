package app.protocol;

import java.nio.charset.StandardCharsets;

/**
 * Starts label labelId: 10 02 labelId 'L', the content's length (2 bytes LE), then the content in
 * UTF-8. The printer answers 10 02 labelId 'L' status (0 = accepted), as it answers the status
 * check 10 02 00 'S'.
 */
public class LabelHeader {

    /** Null when there is no content or it is longer than 65535 bytes. */
    public byte[] build(int labelId, String contains) {
        if (contains == null) {
            return null;
        }
        byte[] text = contains.getBytes(StandardCharsets.UTF_8);
        if (text.length > 0xffff) {
            return null;
        }
        byte[] cmd = new byte[6 + text.length];
        cmd[0] = 0x10;
        cmd[1] = 0x02;
        cmd[2] = (byte) labelId;
        cmd[3] = 'L';
        cmd[4] = (byte) (text.length & 0xff);
        cmd[5] = (byte) ((text.length >> 8) & 0xff);
        System.arraycopy(text, 0, cmd, 6, text.length);
        return cmd;
    }
}
