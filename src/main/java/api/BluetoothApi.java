package api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import app.port.StreamPort;

/**
 * Classic Bluetooth port: one RFCOMM (serial port profile) socket to one printer at a time, shared
 * by the whole process. Also answers the adapter questions of the Bluetooth channel.
 */
@SuppressLint("MissingPermission")
public class BluetoothApi extends StreamPort {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothApi instance;

    private final BluetoothAdapter adapter;

    private BluetoothApi(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized BluetoothApi getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothApi(context.getApplicationContext());
        }
        return instance;
    }

    /** Closes any open socket, then opens one to mac. */
    @Override
    public synchronized boolean connect(String mac) {
        closeConnection();
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            opened(s, s.getInputStream(), s.getOutputStream(), mac);
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        Closeable s = socket;
        return s != null && ((BluetoothSocket) s).isConnected();
    }

    public boolean enable() {
        return adapter.isEnabled() || adapter.enable();
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public boolean isScanning() {
        return adapter.isDiscovering();
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /** Starts pairing; the bond completes later (BluetoothDevice.ACTION_BOND_STATE_CHANGED). */
    public boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    /** BluetoothDevice.removeBond is hidden from apps, so it is reached by reflection. */
    public boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when the device at address is bonded already, else whether pairing was started. */
    public boolean bondDevice(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return device.getBondState() == BluetoothDevice.BOND_BONDED || createBond(device);
    }
}
