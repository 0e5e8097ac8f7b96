package app.port;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte channel to one printer (classic Bluetooth, BLE or TCP). Every call answers true on
 * success and false on failure; none throws.
 */
public interface ConnectionApi {

    /** Opens the channel to the printer at address (a MAC address, or "host:port" for TCP). */
    boolean connect(String address);

    boolean closeConnection();

    boolean isOpen();

    default boolean isConnected() {
        return isOpen();
    }

    /** Drops what the printer sent and nobody read yet. */
    boolean clearInput();

    default boolean clearReadBuffer() {
        return clearInput();
    }

    boolean write(byte[] b, int off, int len);

    /** Fills b[off, off+len) from the printer, waiting at most timeoutMs for all of it. */
    boolean read(byte[] b, int off, int len, int timeoutMs);

    /** Closes, waits ms, then connects again to the last address. */
    boolean reconnect(int ms);

    /** Reads only what is available, so a wait never blocks past the deadline. */
    static boolean readFully(InputStream in, byte[] b, int off, int len, int timeoutMs) {
        if (in == null) {
            return false;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        int got = 0;
        try {
            while (got < len) {
                int n = in.available();
                if (n > 0) {
                    got += in.read(b, off + got, Math.min(n, len - got));
                } else if (System.currentTimeMillis() >= end) {
                    return false;
                } else {
                    Thread.sleep(2);
                }
            }
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }
}
