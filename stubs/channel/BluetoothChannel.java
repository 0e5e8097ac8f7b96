// Stand-in for the ESC printer SDK's Bluetooth channel (the maker's SDK is not served): the data
// path over one connected RFCOMM socket. A reader thread reads what the printer sends; each chunk
// goes to every subscribed listener and into the reply buffer that synchronous reads take.
package channel;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothChannel {
    /** After the first reply bytes, a reply is complete once no more arrive for this long. */
    private static final long REPLY_GAP_MS = 50;

    private final BluetoothSocket socket;
    private final InputStream input;
    private final OutputStream output;
    private final Thread reader;
    private final List<BlockingQueue<byte[]>> subscribers = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
    private volatile boolean open = true;

    public BluetoothChannel(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.reader = new Thread(this::readLoop, "BluetoothChannel-reader");
        this.reader.setDaemon(true);
        this.reader.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            while (open) {
                int n = input.read(buffer);
                if (n < 0) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                synchronized (replies) {
                    replies.write(chunk, 0, n);
                    replies.notifyAll();
                }
                for (BlockingQueue<byte[]> queue : subscribers) {
                    queue.offer(chunk);
                }
            }
        } catch (IOException e) {
            // The link is gone (or closed by close()).
        }
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void write(byte[] data) throws IOException {
        if (!open) {
            throw new IOException("channel closed");
        }
        output.write(data);
        output.flush();
    }

    /** A queue that receives every chunk read from now on. */
    public BlockingQueue<byte[]> subscribe() {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        subscribers.add(queue);
        return queue;
    }

    public void unsubscribe(BlockingQueue<byte[]> queue) {
        subscribers.remove(queue);
    }

    /** Drops the reply bytes received so far, so the next read returns only later ones. */
    public void clearReplies() {
        synchronized (replies) {
            replies.reset();
        }
    }

    /**
     * The reply bytes received since the last clear or read: waits up to timeoutMs for the first of
     * them, then until none arrive for a short gap. Empty when the printer sent nothing.
     */
    public byte[] readReply(long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (replies) {
            try {
                while (replies.size() == 0 && open) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    replies.wait(left);
                }
                int size = -1;
                while (replies.size() != size) {
                    size = replies.size();
                    replies.wait(REPLY_GAP_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            byte[] reply = replies.toByteArray();
            replies.reset();
            return reply;
        }
    }

    public void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        try {
            input.close();
        } catch (IOException ignore) {
        }
        // A read blocked on a stream that close does not end is woken by the interrupt.
        reader.interrupt();
    }
}
