package app.port;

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
}
