/*
 * Answers Flutter method-channel calls about location and Bluetooth: it checks GPS, opens the
 * location settings, enables or checks Bluetooth, and starts, stops or checks scans, either BLE
 * through BleScanner or classic discovery through BluetoothAdapter. Every handled method replies
 * with a one-entry map whose "code" key holds CODE_SUCCESS or CODE_FAIL, and unknown method names
 * get notImplemented. A scan call also stores its filter flag in the shared companion field
 * isScanFilter before the scan starts, and BLE results go to BluetoothEventReceiver.instance.
 */
package com.selvitia.dodo.channel

import api.BleScanner
import api.BluetoothApi
import app.printer.Logger

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The context is used for system services, for launching the settings screen, and for the
 * BluetoothApi and BleScanner lookups.
 */
class BluetoothHandler(private val context: Context) :
    MethodChannel.MethodCallHandler {
    companion object {
        const val CHANNEL_NAME = "dodoPrint/bluetooth"
        const val METHOD_GPS_IS_ENABLE: String = "gpsIsEnable"
        const val METHOD_GPS_ENABLE: String = "gpsEnable"
        const val METHOD_BLUETOOTH_ENABLE: String = "bluetoothEnable"
        const val METHOD_BLUETOOTH_IS_ENABLE: String = "bluetoothIsEnable"
        const val METHOD_BLUETOOTH_SCAN: String = "bluetoothScan"
        const val METHOD_BLUETOOTH_STOP_SCAN: String = "bluetoothStopScan"
        const val METHOD_BLUETOOTH_IS_SCANNING: String = "bluetoothIsScanning"

        /**
         * Companion state is shared by every handler instance; each bluetoothScan call overwrites
         * it, with true when the "filter" argument is missing.
         */
        var isScanFilter = true
        /**
         * Every reply carries one of these two codes under RESULT_CODE, for example {"code": 0}
         * when the check or action succeeded.
         */
        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1
        const val RESULT_CODE = "code"
    }


    @SuppressLint("ServiceCast")
    private fun isGpsEnabled(): Boolean {
        val locationManager: LocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Whether gps is enabled
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    }

    /**
     * Reports true as soon as the settings activity has been started, so the gpsEnable reply says
     * nothing about whether the user then turned GPS on.
     */
    private fun openGPS(): Boolean {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        ContextCompat.startActivity(context, intent, null)
        return true
    }

    //Start bluetooth discovery scan
    @SuppressLint("MissingPermission")
    private fun startDiscovery(cancelRunning: Boolean): Boolean {
        // A device without Bluetooth gives a null adapter, and an adapter that is not STATE_ON
        // skips discovery too; both cases return false.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        var result = false
        if (adapter != null && adapter.state == BluetoothAdapter.STATE_ON) {
            // With cancelRunning true, a running discovery is stopped first so the new one starts
            // fresh; with false, startDiscovery is called on top of it.
            if (cancelRunning && adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            result = adapter.startDiscovery()
        }

        return result
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_GPS_IS_ENABLE -> {
                result.success(mapOf(RESULT_CODE to (if (isGpsEnabled()) CODE_SUCCESS else CODE_FAIL)))
            }

            METHOD_GPS_ENABLE -> {
                result.success(mapOf(RESULT_CODE to (if (openGPS()) CODE_SUCCESS else CODE_FAIL)))
            }

            METHOD_BLUETOOTH_ENABLE -> {
                result.success(mapOf(RESULT_CODE to (if (BluetoothApi.getInstance(context).enable()) CODE_SUCCESS else CODE_FAIL)))
            }

            METHOD_BLUETOOTH_IS_ENABLE -> {
                result.success(mapOf(RESULT_CODE to (if (BluetoothApi.getInstance(context).isEnabled()) CODE_SUCCESS else CODE_FAIL)))
            }
            METHOD_BLUETOOTH_SCAN -> {
                // Missing arguments fall back to filter=true, ble=false, checkDiscovery=true, so
                // {"ble": true} runs a filtered BLE scan and an empty map runs classic discovery
                // that restarts any running one.
                isScanFilter = call.argument<Boolean>("filter") ?: true
                val ble = call.argument<Boolean>("ble") ?: false
                val checkDiscovery = call.argument<Boolean>("checkDiscovery") ?: true
                var startScan = false
                if (ble) {
                    startScan = BleScanner.get(context)
                        .startScan(BluetoothEventReceiver.instance)
                } else {
                    startScan = startDiscovery(checkDiscovery)
                }
                Logger.debug("BluetoothCallback", "startScan=$startScan")
                result.success(mapOf(RESULT_CODE to (if (startScan) CODE_SUCCESS else CODE_FAIL)))
            }

            METHOD_BLUETOOTH_IS_SCANNING -> {
                result.success(mapOf(RESULT_CODE to (if (BluetoothApi.getInstance(context)
                        .isScanning()
                ) CODE_SUCCESS else CODE_FAIL)))
            }

            METHOD_BLUETOOTH_STOP_SCAN -> {
                // The BLE branch always reports success because stopScan gives no result here,
                // while the classic branch checks afterwards that discovery really stopped.
                val ble = call.argument<Boolean>("ble") ?: false
                var isStop = false
                if (ble) {
                    BleScanner.get(context)
                        .stopScan()
                    isStop = true
                } else {
                    // Classic discovery is cancelled, and success means that it no longer runs.
                    BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
                    isStop = !BluetoothApi.getInstance(context)
                        .isDiscovering()
                }
                result.success(mapOf(RESULT_CODE to (if (isStop) CODE_SUCCESS else CODE_FAIL)))
            }
            else -> result.notImplemented()
        }
    }


}
