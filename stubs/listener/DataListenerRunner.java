// Stand-in for the ESC printer SDK's data listener runner (the maker's SDK is not served): a thread
// that hands the callback, in order, every chunk the channel reads, until the channel closes.
package listener;

import channel.BluetoothChannel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataListenerRunner {
    private final BluetoothChannel channel;
    private final DataListenerCallback callback;
    private final BlockingQueue<byte[]> queue;

    DataListenerRunner(BluetoothChannel channel, DataListenerCallback callback) {
        this.channel = channel;
        this.callback = callback;
        this.queue = channel.subscribe();
    }

    public DataListenerRunner start() {
        Thread thread = new Thread(this::run, "DataListenerRunner");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void run() {
        try {
            while (channel.isOpen() || !queue.isEmpty()) {
                byte[] chunk = queue.poll(100, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    continue;
                }
                try {
                    callback.action(chunk);
                } catch (RuntimeException e) {
                    // One bad chunk does not end the listening.
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            channel.unsubscribe(queue);
        }
    }
}
