/*
 * Connects to one printer over BLE GATT as a single shared instance, turning the asynchronous GATT
 * callbacks into blocking calls. connect first closes any earlier link, then waits in turn for the
 * connection, an optional MTU change and service discovery. It then picks the first characteristic
 * that takes writes and the first that notifies, and turns notifications on through the CCCD.
 * Callbacks set volatile flags and wake threads blocked in await. write sends each piece and waits
 * for its write callback, while notifications pile up in received for read to take from the front.
 */
package api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.port.ConnectionApi;

/**
 * BLE port: a GATT connection to one printer. Writes go to the first characteristic that takes
 * writes, cut into pieces of MTU - 3 bytes; what the printer sends arrives as notifications of the
 * first characteristic that notifies, and read() takes it from there.
 */
@SuppressLint("MissingPermission")
public class BleApi implements ConnectionApi {
    /**
     * The client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * asks the printer to send notifications, beyond the local flag set by
     * setCharacteristicNotification.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Limit for the connection and for service discovery; the MTU exchange and each write piece
     * get 2000 ms instead.
     */
    private static final int TIMEOUT_MS = 10000;

    private static BleApi instance;
    /** MTU asked for on the next connect; 23 (the BLE default) asks for nothing. */
    private static int wantedMtu = 23;

    private final Context context;
    private final BluetoothAdapter adapter;
    /**
     * Monitor that await waits on and wake notifies, letting a caller's thread block until a
     * callback flips a flag.
     */
    private final Object lock = new Object();
    /**
     * Notification bytes not yet read, oldest first; guarded by its own monitor because callbacks
     * append while read takes from the front.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private String address;
    private volatile boolean connected;
    private volatile boolean discovered;
    private volatile boolean writeDone;
    /**
     * Stays 23 until onMtuChanged reports success; write cuts pieces of mtu - 3 bytes for the ATT
     * header, e.g. 20 at 23, 182 at 185.
     */
    private volatile int mtu = 23;

    private BleApi(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized BleApi getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the shared instance does not hold an activity.
            instance = new BleApi(context.getApplicationContext());
        }
        return instance;
    }

    public static void requestMtu(int mtu) {
        // Read only by connect, so a change takes effect on the next connect.
        wantedMtu = mtu;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any other state, including a drop mid-session, clears connected, which ends read's
            // wait and makes isOpen false.
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            wake();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            discovered = true;
            wake();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            // A failed exchange leaves mtu unchanged but still wakes waiters, which re-check their
            // flag.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
            }
            wake();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The status is not checked; the flag only marks that the stack finished this piece.
            writeDone = true;
            wake();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue();
            if (value != null) {
                synchronized (received) {
                    received.write(value, 0, value.length);
                }
            }
        }
    };

    private void wake() {
        synchronized (lock) {
            // notifyAll so every thread blocked in await re-checks its own flag.
            lock.notifyAll();
        }
    }

    /** Waits on the callbacks until flag() holds or timeoutMs passes. */
    private boolean await(java.util.function.BooleanSupplier flag, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!flag.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    // Each wait is capped at 50 ms so the flag and deadline are re-checked
                    // regularly; e.g. 120 ms left waits 50, 50, then 20.
                    lock.wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    // An interrupt is reported as a failed wait.
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized boolean connect(String address) {
        // Also clears writer, so the characteristic search below starts from null.
        closeConnection();
        try {
            // Reset so the waits below see this connection's callbacks, not an earlier one's.
            connected = false;
            discovered = false;
            mtu = 23;
            gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
            if (gatt == null || !await(() -> connected, TIMEOUT_MS)) {
                closeConnection();
                return false;
            }
            // Only asked for above the default; if the request is refused the link keeps 23.
            if (wantedMtu > 23 && gatt.requestMtu(wantedMtu)) {
                // The result is ignored: with no change within 2 s, writes go on at the current
                // mtu.
                await(() -> mtu != 23, 2000);
            }
            if (!gatt.discoverServices() || !await(() -> discovered, TIMEOUT_MS)) {
                closeConnection();
                return false;
            }
            BluetoothGattCharacteristic notifier = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // The first match in discovery order wins, and one characteristic may serve as
                    // both writer and notifier.
                    if (writer == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writer = c;
                    }
                    if (notifier == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifier = c;
                    }
                }
            }
            // A missing notifier is allowed and only means read never gets bytes; a missing writer
            // ends the connect.
            if (writer == null) {
                closeConnection();
                return false;
            }
            if (notifier != null && gatt.setCharacteristicNotification(notifier, true)) {
                BluetoothGattDescriptor d = notifier.getDescriptor(CCCD);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The descriptor write is started but not awaited, so connect can return
                    // before notifications are on.
                    gatt.writeDescriptor(d);
                }
            }
            // Kept only after a successful connect, for reconnect.
            this.address = address;
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
    }

    @Override
    public synchronized boolean closeConnection() {
        // Fields are cleared before closing so write, which copies gatt and writer into locals,
        // sees null from now on.
        BluetoothGatt g = gatt;
        gatt = null;
        writer = null;
        connected = false;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        return true;
    }

    @Override
    public boolean isOpen() {
        return connected && writer != null;
    }

    @Override
    public boolean clearInput() {
        synchronized (received) {
            // Only empties the local buffer; notifications arriving later still append.
            received.reset();
        }
        return isOpen();
    }

    @Override
    public boolean write(byte[] b, int off, int len) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writer;
        if (g == null || c == null) {
            return false;
        }
        // Prefers write-without-response when the characteristic offers it; each piece still waits
        // for onCharacteristicWrite before the next.
        boolean noResponse = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        c.setWriteType(noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // E.g. mtu 23 and len 50 give pieces of 20, 20 and 10 bytes.
        int piece = mtu - 3;
        for (int i = off; i < off + len; i += piece) {
            // Cleared before each piece so the previous piece's flag cannot satisfy this wait.
            writeDone = false;
            c.setValue(Arrays.copyOfRange(b, i, Math.min(i + piece, off + len)));
            // A refused or unanswered piece ends the call with false, leaving the printer with the
            // pieces already sent.
            if (!g.writeCharacteristic(c) || !await(() -> writeDone, 2000)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean read(byte[] b, int off, int len, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (received) {
                // Returns only when all len bytes are there; a partial reply stays buffered.
                if (received.size() >= len) {
                    byte[] all = received.toByteArray();
                    System.arraycopy(all, 0, b, off, len);
                    // Keeps the bytes beyond len: with 30 buffered and len 8, bytes 0..7 go to b
                    // and 22 stay for the next read.
                    received.reset();
                    received.write(all, len, all.length - len);
                    return true;
                }
            }
            // Checked after the buffer, so bytes already received are handed over even after the
            // link dropped; a drop then ends the wait early.
            if (System.currentTimeMillis() >= end || !connected) {
                return false;
            }
            try {
                // Polls because notifications do not wake this loop.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Override
    public boolean reconnect(int ms) {
        String a = address;
        closeConnection();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            return false;
        }
        // False when no connect has ever succeeded.
        return a != null && connect(a);
    }
}
