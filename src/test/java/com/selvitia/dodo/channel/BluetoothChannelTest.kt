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

    private fun code(d: DartSide, method: String, args: Map<String, Any>? = null) =
        (d.call(bt, method, args) as Map<*, *>)["code"]

    /** A device; [printerClass] gives it the major class 0x0600 (imaging: printers). */
    private fun device(d: DartSide, address: String, name: String?, printerClass: Boolean = false): BluetoothDevice =
        d.adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            if (printerClass) shadowOf(it).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, 0x0680)))
        }

    /** The events a broadcast of [action] with these extras makes. */
    private fun broadcast(d: DartSide, action: String, device: BluetoothDevice? = null, state: Int? = null): List<Any?> {
        val before = d.events.size
        d.activity.sendBroadcast(Intent(action).apply {
            device?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it); putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()) }
            state?.let { putExtra(BluetoothAdapter.EXTRA_STATE, it) }
        })
        d.idle()
        return d.events.drop(before).filter { it.first == BluetoothEventReceiver.CHANNEL_NAME }.map { it.second }
    }

    private fun found(name: String, address: String, bleType: Int, rssi: Int = -60) =
        mapOf("type" to 0, "name" to name, "address" to address, "rssi" to rssi, "bleType" to bleType)

    @Test
    fun gpsAndAdapterState() {
        val d = DartSide()
        val lm = d.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals(1, code(d, "gpsIsEnable"))
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals(0, code(d, "gpsIsEnable"))
        assertEquals(0, code(d, "gpsEnable"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(d.activity).nextStartedActivity.action)
        assertEquals(0, code(d, "bluetoothIsEnable"))
        shadowOf(d.adapter).setEnabled(false)
        assertEquals(1, code(d, "bluetoothIsEnable"))
        assertEquals(1, code(d, "bluetoothScan"))
        assertEquals(0, code(d, "bluetoothEnable"))
        assertEquals(0, code(d, "bluetoothIsEnable"))
    }

    @Test
    fun classicScan() {
        val d = DartSide()
        assertEquals(1, code(d, "bluetoothIsScanning"))
        assertEquals(0, code(d, "bluetoothScan", mapOf("filter" to false)))
        assertEquals(false, BluetoothHandler.isScanFilter)
        assert(d.adapter.isDiscovering)
        assertEquals(0, code(d, "bluetoothIsScanning"))
        assertEquals(0, code(d, "bluetoothStopScan"))
        assertEquals(0, code(d, "bluetoothScan"))
        assertEquals(true, BluetoothHandler.isScanFilter)
    }

    @Test
    fun bleScanSendsItsResults() {
        val d = DartSide()
        assertEquals(0, code(d, "bluetoothScan", mapOf("ble" to true)))
        val callback = shadowOf(d.adapter).singleLeScanCallback
        assertEquals(BluetoothEventReceiver.instance, callback)
        callback.onLeScan(device(d, "01:00:00:00:00:01", "TE40"), -40, ByteArray(0))
        callback.onLeScan(device(d, "01:00:00:00:00:02", null), -41, ByteArray(0))
        assertEquals(0, code(d, "bluetoothScan", mapOf("ble" to true, "filter" to false)))
        callback.onLeScan(device(d, "01:00:00:00:00:02", null), -42, ByteArray(0))
        callback.onLeScan(device(d, "01:00:00:00:00:01", "TE40"), -43, ByteArray(0))
        assertEquals(listOf(found("TE40", "01:00:00:00:00:01", 0, -40), found("", "01:00:00:00:00:02", 1, -42),
            found("TE40", "01:00:00:00:00:01", 0, -43)), d.events.map { it.second })
        assertEquals(0, code(d, "bluetoothStopScan", mapOf("ble" to true)))
        assertEquals(emptySet<Any>(), shadowOf(d.adapter).leScanCallbacks)
    }

    @Test
    fun foundDevicesFilteredAreNamedPrinters() {
        val d = DartSide()
        code(d, "bluetoothScan")
        val found = BluetoothDevice.ACTION_FOUND
        assertEquals(listOf(found("lpk130", "02:00:00:00:00:01", 0)), broadcast(d, found, device(d, "02:00:00:00:00:01", "lpk130")))
        assertEquals(listOf(found("Q1", "02:00:00:00:00:02", 0)), broadcast(d, found, device(d, "02:00:00:00:00:02", "Q1", true)))
        assertEquals(emptyList<Any?>(), broadcast(d, found, device(d, "02:00:00:00:00:03", "Phone")))
        assertEquals(emptyList<Any?>(), broadcast(d, found, device(d, "02:00:00:00:00:04", null, true)))
    }

    @Test
    fun foundDevicesUnfilteredAllWithBleType() {
        val d = DartSide()
        code(d, "bluetoothScan", mapOf("filter" to false))
        val found = BluetoothDevice.ACTION_FOUND
        // The "LPK" test reads the name (an address never holds "LPK").
        assertEquals(listOf(found("Lpk-2", "03:00:00:00:00:01", 0)), broadcast(d, found, device(d, "03:00:00:00:00:01", "Lpk-2")))
        assertEquals(listOf(found("Q1", "03:00:00:00:00:02", 0)), broadcast(d, found, device(d, "03:00:00:00:00:02", "Q1", true)))
        assertEquals(listOf(found("Phone", "03:00:00:00:00:03", 1)), broadcast(d, found, device(d, "03:00:00:00:00:03", "Phone")))
        assertEquals(listOf(found("", "03:00:00:00:00:04", 1)), broadcast(d, found, device(d, "03:00:00:00:00:04", null, true)))
    }

    @Test
    fun discoveryAdapterAndAclEvents() {
        val d = DartSide()
        assertEquals(listOf(mapOf("type" to 1)), broadcast(d, BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        val state = BluetoothAdapter.ACTION_STATE_CHANGED
        assertEquals(listOf(mapOf("type" to 4)), broadcast(d, state, state = BluetoothAdapter.STATE_ON))
        assertEquals(listOf(mapOf("type" to 5)), broadcast(d, state, state = BluetoothAdapter.STATE_OFF))
        assertEquals(emptyList<Any?>(), broadcast(d, state, state = BluetoothAdapter.STATE_TURNING_ON))
        val printer = device(d, "04:00:00:00:00:01", "LPK130")
        val phone = device(d, "04:00:00:00:00:02", "Phone")
        assertEquals(listOf(mapOf("type" to 2, "name" to "LPK130", "address" to "04:00:00:00:00:01")),
            broadcast(d, BluetoothDevice.ACTION_ACL_CONNECTED, printer))
        assertEquals(emptyList<Any?>(), broadcast(d, BluetoothDevice.ACTION_ACL_CONNECTED, phone))
        assertEquals(listOf(mapOf("type" to 3, "address" to "04:00:00:00:00:02")),
            broadcast(d, BluetoothDevice.ACTION_ACL_DISCONNECTED, phone))
        assertEquals(listOf(mapOf("type" to 3, "address" to "")), broadcast(d, BluetoothDevice.ACTION_ACL_DISCONNECTED))
    }

    @Test
    fun nothingWithoutBluetoothConnect() {
        val d = DartSide(grant = false)
        val printer = device(d, "05:00:00:00:00:01", "LPK130")
        assertEquals(emptyList<Any?>(), broadcast(d, BluetoothDevice.ACTION_FOUND, printer))
        assertEquals(emptyList<Any?>(), broadcast(d, BluetoothAdapter.ACTION_STATE_CHANGED, state = BluetoothAdapter.STATE_OFF))
        BluetoothEventReceiver.instance.onLeScan(printer, -40, ByteArray(0))
        assertEquals(emptyList<Any?>(), d.events.toList())
    }
}
