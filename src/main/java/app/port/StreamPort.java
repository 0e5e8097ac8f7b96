/*
 * Keeps the socket, its two streams and the address of a stream-based printer port, handed over by
 * a subclass's connect through opened. write sends and flushes, read polls available() against a
 * deadline, and clearInput skips whatever is buffered. closeConnection clears the fields before
 * closing the socket, so other callers see the port closed. reconnect closes, sleeps, then calls
 * the subclass's connect with the remembered address.
 */
package app.port;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the classic Bluetooth and TCP ports share: one socket's streams to one printer at a time.
 * Subclasses open the socket (connect) and tell whether it is open (isOpen).
 */
public abstract class StreamPort implements ConnectionApi {
    /**
     * Protected so a subclass's isOpen can ask the socket itself; null when closed.
     */
    protected Closeable socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Not cleared by closeConnection, so reconnect still knows the address.
     */
    private String address;

    /** Keeps an opened socket and its streams as the port's. */
    protected void opened(Closeable socket, InputStream input, OutputStream output, String address) {
        this.socket = socket;
        this.input = input;
        this.output = output;
        this.address = address;
    }

    @Override
    public synchronized boolean closeConnection() {
        Closeable s = socket;
        // Fields are cleared first, so a close that throws still leaves the port closed while
        // answering false.
        socket = null;
        input = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean clearInput() {
        InputStream in = input;
        if (in == null) {
            return false;
        }
        try {
            int n;
            // Skips only what is already buffered, repeating while more has arrived; it never
            // waits.
            while ((n = in.available()) > 0) {
                in.skip(n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean write(byte[] b, int off, int len) {
        OutputStream out = output;
        if (out == null) {
            return false;
        }
        try {
            out.write(b, off, len);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads only what is available, so a wait never blocks past the deadline. */
    @Override
    public boolean read(byte[] b, int off, int len, int timeoutMs) {
        InputStream in = input;
        if (in == null) {
            return false;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        int got = 0;
        try {
            while (got < len) {
                int n = in.available();
                if (n > 0) {
                    // Asks for no more than is available, so read does not block; e.g. len 10 with
                    // 4 available reads 4, then waits for the other 6.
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

    @Override
    public boolean reconnect(int ms) {
        String last = address;
        closeConnection();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return false;
        }
        // False when nothing was ever opened.
        return last != null && connect(last);
    }
}
