// Stand-in for the ESC printer SDK's connection listener (the maker's SDK is not served).
package connection;

import android.bluetooth.BluetoothDevice;

import channel.BluetoothChannel;

public interface ConnectionListener {
    /** The RFCOMM link is up; channel carries its data. */
    void onConnectSuccess(BluetoothChannel channel);

    void onConnectFail(String message, Throwable e);

    /** state is a BluetoothProfile.STATE_* value. */
    void onConnectionStateChanged(BluetoothDevice device, int state);
}
