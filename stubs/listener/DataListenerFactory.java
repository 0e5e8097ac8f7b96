// Stand-in for the ESC printer SDK's data listener factory (the maker's SDK is not served): ties a
// callback to a channel's incoming data.
package listener;

import channel.BluetoothChannel;

public class DataListenerFactory {
    private final BluetoothChannel channel;

    private DataListenerFactory(BluetoothChannel channel) {
        this.channel = channel;
    }

    public static DataListenerFactory forChannel(BluetoothChannel channel) {
        return new DataListenerFactory(channel);
    }

    /** A runner that, once started, hands the callback every chunk the channel reads. */
    public DataListenerRunner listen(DataListenerCallback callback) {
        return new DataListenerRunner(channel, callback);
    }
}
