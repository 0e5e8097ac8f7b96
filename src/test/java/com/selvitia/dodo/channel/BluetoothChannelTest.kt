/*
 * Drives the dodoPrint/bluetooth method channel and the Bluetooth event receiver from the Dart
 * side under Robolectric, checking the result codes and the event maps they produce. Each test
 * builds its own DartSide and changes shadow state (GPS provider, adapter enabled, device name and
 * class) before it calls a method or sends a broadcast. In these assertions, code 0 reads as yes
 * or success and 1 as no or failure. The found-device tests depend on bluetoothScan being called
 * first, because its "filter" argument decides which later ACTION_FOUND devices are reported.
 */
package com.selvitia.dodo.channel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import harness.DartSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class BluetoothChannelTest {
    private val bt = "dodoPrint/bluetooth"

    /**
     * Calls a channel method and reads its "code" entry. The cast means a reply that is not a map
     * fails with a ClassCastException, not with a value mismatch.
     */
    private fun code(d: DartSide, method: String, args: Map<String, Any>? = null) =
        (d.call(bt, method, args) as Map<*, *>)["code"]

    /**
     * The expected event list when a broadcast or callback must send nothing.
     */
    private val none = emptyList<Any?>()

    /**
     * The last octet is n in two upper-case hex digits, so 10 gives 00:00:00:00:00:0A; each n from
     * 0 to 255 gives a distinct device.
     */
    private fun mac(n: Int) = "00:00:00:00:00:%02X".format(n)

    /** [printerClass]: major class 0x0600 (imaging). */
    private fun device(d: DartSide, n: Int, name: String?, printerClass: Boolean = false): BluetoothDevice =
        d.adapter.getRemoteDevice(mac(n)).also {
            shadowOf(it).setName(name)
            // BluetoothClass is built by reflection from its int constructor. Masking 0x0680 with
            // 0x1F00 gives the major class 0x0600.
            if (printerClass) shadowOf(it).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, 0x0680)))
        }

    private fun broadcast(d: DartSide, action: String, device: BluetoothDevice? = null, state: Int? = null): List<Any?> {
        // Events recorded before the broadcast are skipped by index, so the result holds only the
        // events this broadcast caused.
        val before = d.events.size
        d.activity.sendBroadcast(Intent(action).apply {
            // Every device broadcast carries RSSI -60, which is why found() defaults rssi to -60.
            device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it); putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()) }
            state?.let { putExtra(BluetoothAdapter.EXTRA_STATE, it) }
        })
        // The looper must be idled so the receiver actually runs before the new events are read.
        d.idle()
        return d.events.drop(before).filter { it.first == BluetoothEventReceiver.CHANNEL_NAME }.map { it.second }
    }

    /**
     * In these tests, bleType is 0 for devices that pass the printer filter and 1 for devices that
     * do not.
     */
    private fun found(name: String, n: Int, bleType: Int, rssi: Int = -60) =
        mapOf("type" to 0, "name" to name, "address" to mac(n), "rssi" to rssi, "bleType" to bleType)

    @Test
    fun gpsAndAdapterState() {
        val d = DartSide()
        val lm = d.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // With the GPS provider off, gpsIsEnable answers 1; with it on, it answers 0.
        assertEquals(1, code(d, "gpsIsEnable"))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(0, code(d, "gpsIsEnable"))
        assertEquals(0, code(d, "gpsEnable"))
        // gpsEnable answers 0 and opens the system location settings, as the next started activity
        // shows.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(d.activity).nextStartedActivity.action)
        assertEquals(0, code(d, "bluetoothIsEnable"))
        shadowOf(d.adapter).setEnabled(false)
        assertEquals(1, code(d, "bluetoothIsEnable"))
        // Scanning with the adapter off answers 1.
        assertEquals(1, code(d, "bluetoothScan"))
        // bluetoothEnable switches the shadow adapter back on, so the next check reads 0.
        assertEquals(0, code(d, "bluetoothEnable"))
        assertEquals(0, code(d, "bluetoothIsEnable"))
    }

    @Test
    fun classicScan() {
        val d = DartSide()
        // Before any scan, bluetoothIsScanning answers 1.
        assertEquals(1, code(d, "bluetoothIsScanning"))
        assertEquals(0, code(d, "bluetoothScan", mapOf("filter" to false)))
        assert(d.adapter.isDiscovering)
        assertEquals(0, code(d, "bluetoothIsScanning"))
        assertEquals(0, code(d, "bluetoothStopScan"))
        assertEquals(1, code(d, "bluetoothIsScanning"))
        // After a stop, a scan with no arguments can start again.
        assertEquals(0, code(d, "bluetoothScan"))
    }

    @Test
    fun bleScanSendsItsResults() {
        val d = DartSide()
        assertEquals(0, code(d, "bluetoothScan", mapOf("ble" to true)))
        // A BLE scan registers the receiver's singleton as the only LeScanCallback, so the test
        // invokes that callback directly.
        val callback = shadowOf(d.adapter).singleLeScanCallback
        assertEquals(BluetoothEventReceiver.instance, callback)
        val te40 = device(d, 1, "TE40")
        val unnamed = device(d, 2, null)
        // With the default filter, TE40 is reported with bleType 0 and the unnamed device is
        // dropped.
        callback.onLeScan(te40, -40, ByteArray(0))
        callback.onLeScan(unnamed, -41, ByteArray(0))
        assertEquals(0, code(d, "bluetoothScan", mapOf("ble" to true, "filter" to false)))
        // After a rescan with filter false, the unnamed device is reported with an empty name and
        // bleType 1.
        callback.onLeScan(unnamed, -42, ByteArray(0))
        callback.onLeScan(te40, -43, ByteArray(0))
        // Each event keeps the RSSI passed to onLeScan, not the broadcast default of -60.
        assertEquals(listOf(found("TE40", 1, 0, -40), found("", 2, 1, -42), found("TE40", 1, 0, -43)),
            d.events.map { it.second })
        assertEquals(0, code(d, "bluetoothStopScan", mapOf("ble" to true)))
        // Stopping a BLE scan unregisters the callback.
        assert(shadowOf(d.adapter).leScanCallbacks.isEmpty())
    }

    /** ACTION_FOUND of device [n] sends a found event, none when [bleType] is null. */
    private fun checkFound(d: DartSide, n: Int, name: String?, printerClass: Boolean, bleType: Int?) {
        // An expected bleType of null means no event is expected at all.
        val want = bleType?.let { listOf(found(name ?: "", n, it)) } ?: none
        assertEquals(want, broadcast(d, BluetoothDevice.ACTION_FOUND, device(d, n, name, printerClass)))
    }

    @Test
    fun foundDevicesFilteredAreNamedPrintersUnfilteredAllWithBleType() {
        val d = DartSide()
        // A scan with no arguments filters, so only named devices that match "LPK" or have the
        // printer class pass.
        code(d, "bluetoothScan")
        checkFound(d, 1, "lpk130", false, 0)
        checkFound(d, 2, "Q1", true, 0)
        // A named device without an LPK name or the printer class is dropped, and so is an unnamed
        // printer-class device.
        checkFound(d, 3, "Phone", false, null)
        checkFound(d, 4, null, true, null)
        code(d, "bluetoothScan", mapOf("filter" to false))
        // The "LPK" test reads the name (an address never holds "LPK").
        checkFound(d, 5, "Lpk-2", false, 0)
        checkFound(d, 6, "Q1", true, 0)
        // With the filter off, every device is reported; bleType 1 marks the devices the filter
        // would have dropped.
        checkFound(d, 7, "Phone", false, 1)
        checkFound(d, 8, null, true, 1)
    }

    @Test
    fun discoveryAdapterAndAclEvents() {
        val d = DartSide()
        // Each event type is a number: discovery finished is 1, adapter on is 4, adapter off is 5.
        assertEquals(listOf(mapOf("type" to 1)), broadcast(d, BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        val state = BluetoothAdapter.ACTION_STATE_CHANGED
        assertEquals(listOf(mapOf("type" to 4)), broadcast(d, state, state = BluetoothAdapter.STATE_ON))
        assertEquals(listOf(mapOf("type" to 5)), broadcast(d, state, state = BluetoothAdapter.STATE_OFF))
        // Intermediate adapter states such as STATE_TURNING_ON send nothing.
        assertEquals(none, broadcast(d, state, state = BluetoothAdapter.STATE_TURNING_ON))
        val printer = device(d, 1, "LPK130")
        val phone = device(d, 2, "Phone")
        // ACL connect is reported only for printers, recognised by an LPK name or by the printer
        // class.
        assertEquals(listOf(mapOf("type" to 2, "name" to "LPK130", "address" to mac(1))),
            broadcast(d, BluetoothDevice.ACTION_ACL_CONNECTED, printer))
        assertEquals(listOf(mapOf("type" to 2, "name" to "Q1", "address" to mac(3))),
            broadcast(d, BluetoothDevice.ACTION_ACL_CONNECTED, device(d, 3, "Q1", true)))
        assertEquals(none, broadcast(d, BluetoothDevice.ACTION_ACL_CONNECTED, phone))
        // ACL disconnect is reported for any device, with only its address.
        assertEquals(listOf(mapOf("type" to 3, "address" to mac(2))),
            broadcast(d, BluetoothDevice.ACTION_ACL_DISCONNECTED, phone))
        // A disconnect broadcast without a device extra reports an empty address.
        assertEquals(listOf(mapOf("type" to 3, "address" to "")), broadcast(d, BluetoothDevice.ACTION_ACL_DISCONNECTED))
    }

    @Test
    fun nothingWithoutBluetoothConnect() {
        // With permissions not granted, found, state and LE scan events all send nothing, yet
        // bluetoothScan still answers 0.
        val d = DartSide(grant = false)
        val printer = device(d, 1, "LPK130")
        assertEquals(none, broadcast(d, BluetoothDevice.ACTION_FOUND, printer))
        assertEquals(none, broadcast(d, BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_OFF))
        assertEquals(0, code(d, "bluetoothScan", mapOf("ble" to true)))
        shadowOf(d.adapter).singleLeScanCallback.onLeScan(printer, -40, ByteArray(0))
        assertEquals(none, d.events.toList())
    }
}
