// Stand-in for the ESC printer SDK's Bluetooth connector (the maker's SDK is not served): makes the
// connection object for a device; the connection opens the link.
package connection;

import android.bluetooth.BluetoothDevice;

public class BluetoothConnector {
    private static final BluetoothConnector INSTANCE = new BluetoothConnector();

    public static BluetoothConnector instance() {
        return INSTANCE;
    }

    public BluetoothConnection connect(BluetoothDevice device, ConnectionListener listener) {
        return new BluetoothConnection(device, listener);
    }
}
