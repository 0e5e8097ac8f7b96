package api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The one LE scanner of the app, over the adapter's LE scan. startScan hands every scan result to
 * its callback until stopScan; a new startScan first stops the running one.
 */
public class BleScanner {
    private static BleScanner instance;

    private Context context;
    private BluetoothAdapter.LeScanCallback callback;

    private BleScanner() {
    }

    public static synchronized BleScanner get(Context context) {
        if (instance == null) {
            instance = new BleScanner();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * False when there is no adapter, it is not on, or the scan could not start.
     */
    public synchronized boolean startScan(BluetoothAdapter.LeScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        stopScan();
        try {
            if (adapter.startLeScan(callback)) {
                this.callback = callback;
                return true;
            }
        } catch (SecurityException e) {
            // BLUETOOTH_SCAN not granted
        }
        return false;
    }

    public synchronized void stopScan() {
        if (callback == null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        try {
            if (adapter != null) {
                adapter.stopLeScan(callback);
            }
        } catch (SecurityException e) {
            // BLUETOOTH_SCAN not granted
        }
        callback = null;
    }
}
