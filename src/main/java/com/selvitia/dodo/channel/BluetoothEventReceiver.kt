/*
 * Turns Bluetooth system broadcasts and legacy LE scan callbacks into maps on a Flutter event
 * stream, each tagged with one of the numeric type codes in the companion. A single lazily created
 * instance acts as the broadcast receiver, the LE scan callback and the stream handler, so all of
 * them share one sink. onListen sets that sink and destroy clears it, and events are dropped while
 * it is null. On Android 12 and later, both entry points return without sending anything unless
 * BLUETOOTH_CONNECT is granted. BluetoothHandler.isScanFilter selects which found devices are
 * reported and how bleType is set.
 */
package com.selvitia.dodo.channel

import app.printer.Logger
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel
import java.util.Locale

class BluetoothEventReceiver private constructor() : BroadcastReceiver(), EventChannel.StreamHandler,
    BluetoothAdapter.LeScanCallback {
    private var eventSink: EventChannel.EventSink? = null
    private var mTag = "BluetoothEventReceiver"
    /**
     * Only onLeScan reads this, through a non-null assertion on Android 12 and later, so it must
     * be assigned before LE scan results arrive.
     */
    var context: Context? = null

    fun destroy() {
        eventSink = null
    }

    /**
     * Builds a new filter on each access, covering the five actions that onReceive handles; when
     * registered with it, the receiver gets no other actions.
     */
    val filter: IntentFilter
        get() {
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            return filter
        }

    override fun onCancel(arguments: Any?) {
        Logger.debug(mTag, "onCancel")
    }

    /**
     * Unlike the broadcast path, there is no "LPK" or IMAGING test here. Filtered mode sends only
     * named devices, always with bleType 0. Unfiltered mode sends every device, with bleType 1
     * when the device has no name; for example, an unnamed device at rssi -70 is sent with name ""
     * and bleType 1.
     */
    override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        device?.apply {
            if (BluetoothHandler.isScanFilter) {
                if (name != null) {
                    eventSink?.let {
                        val result = HashMap<String, Any>()
                        result["type"] = TYPE_SCAN_FOUND_DEVICE
                        result["name"] = name ?: ""
                        result["address"] = address
                        result["rssi"] = rssi
                        result["bleType"] = 0
                        it.success(result)
                    }
                }
            } else {
                eventSink?.let {
                    val result = HashMap<String, Any>()
                    result["type"] = TYPE_SCAN_FOUND_DEVICE
                    result["name"] = name ?: ""
                    result["address"] = address
                    result["rssi"] = rssi
                    result["bleType"] = if (name == null) {
                        1
                    } else {
                        0
                    }
                    it.success(result)
                }
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        intent?.apply {
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? =
                        getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.apply {
                        // Short.MIN_VALUE marks a missing RSSI extra.
                        val rssi = getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)
                        // The name is read once here and used for both the printer test and the
                        // payload in the unfiltered branch.
                        var deviceName = name
                        // Filtered mode sends a device only if it is named and either its
                        // uppercased name contains "LPK" or its major class is IMAGING. bleType is
                        // always 0 here.
                        if (BluetoothHandler.isScanFilter) {
                            val isPrinter =
                                name?.uppercase(Locale.ROOT)?.contains("LPK") == true || bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
                            if (name != null && isPrinter) {
                                eventSink?.let {
                                    val result = HashMap<String, Any>()
                                    result["type"] = TYPE_SCAN_FOUND_DEVICE
                                    result["name"] = this.name
                                    result["address"] = this.address
                                    // A missing RSSI reaches the stream as -32768, the widened
                                    // Short.MIN_VALUE.
                                    result["rssi"] = rssi.toInt()
                                    result["bleType"] = 0
                                    it.success(result)
                                }
                            }
                        } else {
                            // Unfiltered mode sends every device with an address. The "LPK"
                            // test runs on the name, as in filtered mode. Example: a named device of
                            // class IMAGING is sent with bleType 0. An unnamed device is sent with 1.
                            this.address?.let {
                                val isPrinter = bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING ||
                                        deviceName?.uppercase(Locale.ROOT)?.contains("LPK") == true
                                // Both conditions must hold for 0, so a named device that fails
                                // the printer test also gets 1.
                                val bleType = if (isPrinter && deviceName != null) 0 else 1
                                eventSink?.let {
                                    val result = HashMap<String, Any>()
                                    result["type"] = TYPE_SCAN_FOUND_DEVICE
                                    result["name"] = deviceName ?: ""
                                    result["address"] = address
                                    result["rssi"] = rssi.toInt()
                                    result["bleType"] = bleType
                                    it.success(result)
                                }
                            }
                        }
                    }
                }
                // The finish event carries only its type code; no device fields are sent.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Logger.debug(mTag, "搜索蓝牙结束")
                    eventSink?.let {
                        val result = HashMap<String, Any>()
                        result["type"] = TYPE_SCAN_FINISH
                        it.success(result)
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Only the on and off states produce events; the transitional states and the
                    // ERROR default are ignored.
                    when (getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> {
                            eventSink?.let {
                                val result = HashMap<String, Any>()
                                result["type"] = TYPE_STATE_ON
                                it.success(result)
                            }
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            eventSink?.let {
                                val result = HashMap<String, Any>()
                                result["type"] = TYPE_STATE_OFF
                                it.success(result)
                            }
                        }
                    }
                }
                // A connection is reported only for a device whose major class is IMAGING or whose
                // uppercased name contains "LPK"; any other connection sends nothing.
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device =
                        getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    val majorClass = device?.bluetoothClass?.majorDeviceClass
                    val isPrinter = majorClass == BluetoothClass.Device.Major.IMAGING || device?.name?.uppercase(Locale.ROOT)
                        ?.contains("LPK") == true
                    if (device != null && isPrinter) {
                        eventSink?.let {
                            val result = HashMap<String, Any>()
                            result["type"] = TYPE_ACL_CONNECTED
                            result["name"] = device.name ?: ""
                            result["address"] = device.address
                            it.success(result)
                        }
                        return
                    }
                }
                // Disconnections are not filtered: every one is sent, with an empty address when
                // the intent carries no device.
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    val device =
                        getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    device?.apply {
                        Logger.debug(
                            "ACTION_ACL_DISCONNECTED",
                            "it.name = " + this.name + "  it.address = " + this.address + " "
                        )
                    }
                    eventSink?.let {
                        val result = HashMap<String, Any>()
                        result["type"] = TYPE_ACL_DISCONNECT
                        result["address"] = if (device != null) device.address else ""
                        it.success(result)
                    }
                }
            }
        }
    }

    /**
     * Listeners tell events apart only by these codes: 0 found, 1 scan finished, 2 connected, 3
     * disconnected, 4 adapter on, 5 adapter off.
     */
    companion object {
        const val CHANNEL_NAME = "dodoPrint/bluetoothEvent"
        private const val TYPE_SCAN_FOUND_DEVICE = 0
        private const val TYPE_ACL_CONNECTED = 2
        private const val TYPE_ACL_DISCONNECT = 3
        private const val TYPE_SCAN_FINISH = 1
        private const val TYPE_STATE_ON = 4
        private const val TYPE_STATE_OFF = 5

        /**
         * The constructor is private and creation is synchronized, so every registration and scan
         * shares this one object and its sink.
         */
        val instance: BluetoothEventReceiver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BluetoothEventReceiver() }
    }
}
