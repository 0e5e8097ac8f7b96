/*
 * Connects a Flutter method channel to label printers. onMethodCall switches on the method name,
 * gets a CommonPrinter from PrinterManager using the "ptType" argument, and runs the printer work
 * on one background thread. Each branch then posts a map back to Dart on the UI thread of the
 * hosting MainActivity, mostly with a "code" entry taken from the RESULT_ constants. Connecting
 * can first pair the Bluetooth device and poll its bond state. The status and battery helpers turn
 * printer answers into those same codes. Because the pool has one thread, queued calls run one at
 * a time in the order they arrive.
 */
package com.selvitia.dodo.channel

import api.BluetoothApi
import app.printer.JxPrinter
import app.printer.Logger

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.selvitia.dodo.MainActivity
import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.PrintOffset
import com.selvitia.dodo.utils.PrinterManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The context is cast to MainActivity in every branch that replies, so the handler must be built
 * with that activity; any other Context throws ClassCastException when a reply is posted.
 */
class PrinterHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * One worker thread means printer commands never overlap, but a slow job, such as a pairing
     * wait of up to 60 seconds, holds back every call queued after it.
     */
    private val mPool: ExecutorService = Executors.newSingleThreadExecutor()

    init {
        // Runs once when the handler is built, before any call can reach getPrinterByType and
        // PrinterManager.getPrinter.
        PrinterManager.init(context)
    }

    /**
     * Argument checks and the printer lookup run on the calling thread, so bad input gets an error
     * reply at once; blocking printer work goes to mPool, and its reply comes back through
     * runOnUiThread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            METHOD_CONNECT -> {
                val address = call.argument<String>("address")
                val pairing = call.argument<Boolean>("pairing")
                // A missing address is answered right away with error code "-1", and nothing is
                // queued.
                if (address == null) {
                    result.error("-1", "address can't be null", "")
                    return
                }
                // Looked up before queuing, so a missing ptType throws here and not on the worker
                // thread.
                val printer = getPrinterByType(call)
                mPool.execute {
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    // Only an explicit false skips pairing. A missing "pairing" argument is null
                    // and takes the same path as true, so an unbonded device then gets a bond
                    // request first.
                    val isConnected: Boolean = if (pairing == false) {
                        printer.openConnection(address)
                    } else {
                        if (isBonded(bluetoothManager, address)) {
                            printer.openConnection(address)
                        } else {
                            // Pairing path: request a bond, then read the device's bond state
                            // every 200 ms until it is bonded, it reports BOND_NONE, or 60 seconds
                            // have passed since beginTime.
                            Logger.debug("BluetoothHandler", "蓝牙未配对，开始配对")
                            val beginTime = SystemClock.elapsedRealtime()
                            // Its Boolean result is ignored; success is judged only by the polled
                            // bond state.
                            createBond(bluetoothManager, address)
                            // With the sleep at the top of the loop, the first bond-state read
                            // comes about 400 ms after the bond request.
                            Thread.sleep(200)
                            var isFail = false
                            while (true) {
                                Thread.sleep(200)
                                // The bond state is read only with BLUETOOTH_CONNECT granted.
                                // Without it bondState stays null, which neither ends the loop
                                // nor counts as a failure, so the loop ends only at the 60 s limit.
                                var bondState: Int? = null
                                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    bondState = bluetoothManager.adapter.getRemoteDevice(address).bondState
                                }
                                if (bondState != null && bondState == BluetoothDevice.BOND_BONDED) {
                                    break
                                }
                                // BOND_NONE after the request counts as a failed pairing, while
                                // BOND_BONDING keeps the loop polling.
                                val isPairingFail = bondState != null && bondState == BluetoothDevice.BOND_NONE
                                // Example: a device still in BOND_BONDING when 61 000 ms have
                                // passed fails the 60 * 1000 limit, so the loop falls through,
                                // logs and sets isFail, and the reply is code 1.
                                if (!isPairingFail && SystemClock.elapsedRealtime() - beginTime <= 60 * 1000) {
                                    continue
                                }
                                Logger.debug("BluetoothHandler", "蓝牙配对失败")
                                isFail = true
                                break
                            }
                            if (isFail) {
                                false
                            } else {
                                printer.openConnection(address)
                            }
                        }
                    }
                    (context as MainActivity).runOnUiThread {
                        // The reply is {"code": 0} after a successful openConnection and {"code":
                        // 1} after a failed connection or failed pairing.
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (isConnected) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_DEL_BLUETOOTH -> {
                // Unlike the connect branch, this one reads and checks the address on the worker
                // thread, so even the missing-address error goes back through runOnUiThread.
                mPool.execute {
                    val address = call.argument<String>("address")
                    if (address != null) {
                        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        // False when the address is invalid, when the device is not in the bonded
                        // set, or when removeBond reports failure.
                        val deleted = delBonded(bluetoothManager, address)
                        (context as MainActivity).runOnUiThread {
                            val resultMap = HashMap<String, Any>()
                            resultMap["code"] = if (deleted) RESULT_SUCCESS else RESULT_FAIL
                            result.success(resultMap)
                        }
                    } else {
                        (context as MainActivity).runOnUiThread { result.error("-1", "address can't be null", "") }
                    }
                }
            }

            METHOD_SETUP_PAGE -> {
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val paperType = call.argument<Int>("paperType")
                val isReversePaper = call.argument<Boolean>("reverse")
                // Missing top and left offsets become 0 and reach setupPage as PrintOffset(left,
                // top).
                val offsetTop = call.argument<Int>("top")?:0
                val offsetLeft = call.argument<Int>("left")?:0
                val mtu = call.argument<Int>("mtu")
                val imageLimit = call.argument<Int>("imageLimit")
                val compress = call.argument<Int>("compress")
                // A missing threshold becomes 180, which has a high byte of zero.
                val threshold = call.argument<Int?>("threshold")?:180

                // The low byte carries the binarization threshold, the next byte the color threshold
                var thresholdLow = (threshold and 0xFF)
                // Example: threshold 32180 (0x7DB4) gives thresholdLow 180 and thresholdHigh 125,
                // while the default 180 gives 180 and 0.
                var thresholdHigh = ((threshold shr 8) and 0xFF)

                val fluid = call.argument<Int>("fluid")
                val dpiDot = call.argument<Int>("dpiDot")
                val colorType = call.argument<Int>("colorType")?:0
                // Only width, height and paperType are required. The other page values fall back
                // to defaults here, or to the printer's own values inside the worker.
                if (width == null || height == null || paperType == null) {
                    result.error("-1", "width,height,paperType can't be null", "")
                    return
                }
                val printer = getPrinterByType(call)
                mPool.execute {
                    // After masking, the low byte is never negative, so this only replaces a low
                    // byte of 0 with the printer's binThreshold.
                    if (thresholdLow <= 0) {
                        thresholdLow = printer.binThreshold
                    }
                    // A multicolor printer with no color threshold gets 125 in both bytes, which
                    // replaces any low byte the caller sent. Example: threshold 180 on a
                    // multicolor printer is sent as 125 and 125.
                    if (printer.isMulticolor() && thresholdHigh == 0) {
                        thresholdHigh = 125
                        thresholdLow = 125
                    }
                    // Null imageLimit, compress, fluid and dpiDot take the printer's own values,
                    // and a null reverse flag becomes false; mtu is passed on as given, possibly
                    // null.
                    val setupPage = printer.setupPage(
                        width, height, paperType, isReversePaper ?: false,
                        PrintOffset(offsetLeft, offsetTop), mtu,
                        imageLimit ?: printer.imageLimit,
                        compress ?: printer.compress, thresholdLow,
                        fluid ?: printer.fluid,
                        dpiDot ?: printer.dpiDot, colorType, thresholdHigh
                    )
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (setupPage) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PARAMETER -> {
                // Printer info is read through the connection of PrinterManager.JXPrinter, not
                // through getPrinterByType.
                mPool.execute {
                    val ptType = call.argument<Int>("ptType")
                    // These are the values reported when there is no open connection or no
                    // readable info: width -1, dpi 0 and supportGlobal 0.
                    var printerWidth = -1
                    var supportGlobal = false
                    var dpi = 0
                    val port = PrinterManager.JXPrinter.getConnectionApi()
                    if (port != null && port.isConnected()) {
                        val printerInfo = JxPrinter(port).readPrinterInfo()
                        if (printerInfo != null) {
                            printerWidth = printerInfo.width
                            dpi = printerInfo.dpi
                            // supportGlobal is set only when the supported function list contains
                            // 8; METHOD_SUPPORT_GLOBAL applies the same test.
                            if (printerInfo.getSupportedFunctions().contains(8)) {
                                supportGlobal = true
                            }
                        }
                    }
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        val data = HashMap<String, Any>()
                        data["supportGlobal"] = if (supportGlobal) 1 else 0
                        data["width"] = printerWidth
                        data["dpi"] = dpi
                        // This reply carries only a "data" map and has no "code" entry.
                        resultMap["data"] = data
                        result.success(resultMap)
                    }
                }
            }

            METHOD_SUPPORT_GLOBAL -> {
                mPool.execute {
                    var supportGlobal = false
                    val port = PrinterManager.JXPrinter.getConnectionApi()
                    if (port != null && port.isConnected()) {
                        val printerInfo = JxPrinter(port).readPrinterInfo()
                        if (printerInfo != null && printerInfo.getSupportedFunctions().contains(8)) {
                            supportGlobal = true
                        }
                    }
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        // Code 0 means the function is present. Code 1 covers not supported, not
                        // connected and unreadable info alike.
                        resultMap["code"] = if (supportGlobal) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_IS_CONNECTED -> {
                // Runs on the calling thread instead of mPool, so it does not wait behind queued
                // jobs.
                val printer = getPrinterByType(call)
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val mac = call.argument<String>("address")
                // With no address, only the printer object's own state counts. With an address,
                // either a live system Bluetooth link or the printer state is enough.
                val connectState = if (mac == null) printer.isConnected() else isConnected(bluetoothManager, mac, printer)
                (context as MainActivity).runOnUiThread {
                    val resultMap = HashMap<String, Any>()
                    resultMap["code"] = if (connectState) RESULT_SUCCESS else RESULT_FAIL
                    result.success(resultMap)
                }
            }

            METHOD_DISCONNECT -> {
                val printer = getPrinterByType(call)
                // closeConnection is called on the calling thread, outside the order of the mPool
                // queue.
                val disconnect = printer.closeConnection()
                (context as MainActivity).runOnUiThread {
                    val resultMap = HashMap<String, Any>()
                    resultMap["code"] = if (disconnect) RESULT_SUCCESS else RESULT_FAIL
                    result.success(resultMap)
                }
            }

            METHOD_RESET -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    printer.reset()
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        // Reports success whenever reset returns without throwing.
                        resultMap["code"] = RESULT_SUCCESS
                        result.success(resultMap)
                    }
                }
            }

            METHOD_SET_DARKNESS -> {
                val printer = getPrinterByType(call)
                val darkness = call.argument<Int?>("value")
                mPool.execute {
                    // A missing value skips the printer call and reports RESULT_FAIL.
                    val setDarkness = darkness != null && printer.setPrintDarkness(darkness)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (setDarkness) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_SET_QUALITY -> {
                val printer = getPrinterByType(call)
                val quality = call.argument<Int?>("value")
                mPool.execute {
                    // As with darkness, a missing quality value reports RESULT_FAIL without
                    // calling the printer.
                    val setQuality = quality != null && printer.setPrintQuality(quality)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (setQuality) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_SET_PAPER_GAP -> {
                val printer = getPrinterByType(call)
                // A missing gap becomes 2 mm and a missing black line becomes 3 mm.
                val gap = call.argument<Int?>("gapInMM")?:2
                val blackLine = call.argument<Int?>("bLineInMM")?:3
                mPool.execute {
                    val setPaperGap = printer.setPaperGap(gap, blackLine)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (setPaperGap) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_ON_START -> {
                val printer = getPrinterByType(call)
                // Missing page counts are passed to onStart as 0.
                val totalPageCount = call.argument<Int?>("totalPage")?:0
                val printPageCount = call.argument<Int?>("printPage")?:0
                mPool.execute {
                    val onStart = printer.onStart(totalPageCount, printPageCount)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (onStart) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_DRAW_BITMAP -> {
                val x = call.argument<Int>("x")
                val y = call.argument<Int>("y")
                val width = call.argument<Int>("width")
                val height = call.argument<Int>("height")
                val dataBytes = call.argument<ByteArray>("data")
                if (x == null || y == null || width == null || height == null || dataBytes == null) {
                    result.error("-1", "x,y,width,height,data can't be null", "")
                    return
                }
                val printer = getPrinterByType(call)
                mPool.execute {
                    var bitmap: Bitmap? = null
                    try {
                        // decodeByteArray returns null for bytes it cannot decode; that null, like
                        // an exception here, leads to RESULT_FAIL without a drawBitmap call.
                        bitmap = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val draw = bitmap != null && printer.drawBitmap(x, y, bitmap)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (draw) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_STATUS -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    // The reply code is whichever RESULT_ value getPrinterStatus picks, so this
                    // can be any status from RESULT_SUCCESS to RESULT_PRINT_SUCCESS_NO_PAPER.
                    val status = getPrinterStatus(printer)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = status
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_SET_CUTTER -> {
                val printer = getPrinterByType(call)
                // A missing cutType becomes 0 and a missing cutNumber becomes 1.
                val cutType = call.argument<Int?>("cutType")?:0
                val cutNumber = call.argument<Int?>("cutNumber")?:1
                mPool.execute {
                    val cutter = printer.setCutter(cutType, cutNumber)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (cutter) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_ON_PAUSE -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    val onPause = printer.onPause()
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (onPause) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_ON_FINISH -> {
                val printer = getPrinterByType(call)
                // A missing flag becomes false.
                val isAllPrint = call.argument<Boolean?>("isAllPrint")?:false
                mPool.execute {
                    val finished = printer.onFinish(isAllPrint)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = if (finished) RESULT_SUCCESS else RESULT_FAIL
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_NO_RESPONSE -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    var status = RESULT_FAIL
                    // The count defaults to 1. This branch reports only what print returns;
                    // reading the print result is left to METHOD_PRINT_READ_RESPONSE.
                    val printCount = call.argument<Int?>("count")?:1
                    if (printer.isConnected()) {
                        val print = printer.print(printCount)
                        if (print) {
                            status = RESULT_SUCCESS
                        }
                    } else {
                        status = RESULT_DISCONNECT
                    }
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = status
                        result.success(resultMap)
                    }
                }
            }

            METHOD_PRINT_READ_RESPONSE -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    val status: Int = if (printer.isConnected()) {
                        // The elvis operator binds looser than multiplication, so a missing
                        // timeout means 60 * 1000 = 60000. readPrintResult's Int goes back
                        // unchanged as the code.
                        val timeout = call.argument<Int?>("timeout")?:60 * 1000
                        printer.readPrintResult(timeout)
                    } else {
                        RESULT_DISCONNECT
                    }
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = status
                        result.success(resultMap)
                    }
                }
            }

            METHOD_BATTERY -> {
                val printer = getPrinterByType(call)
                mPool.execute {
                    // The battery value from getPrinterBattery is sent under the "code" key.
                    val status = getPrinterBattery(printer)
                    (context as MainActivity).runOnUiThread {
                        val resultMap = HashMap<String, Any>()
                        resultMap["code"] = status
                        result.success(resultMap)
                    }
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * A missing ptType throws IllegalArgumentException, which the channel answers with an error
     * reply. Callers look the printer up before queuing, so the throw never lands on mPool.
     */
    private fun getPrinterByType(call: MethodCall): CommonPrinter {
        val type = call.argument<Int>("ptType")
        // Mapping null to -1 means an explicit ptType of -1 is rejected the same way as a missing
        // one.
        val ptType = type ?: -1
        if (ptType == -1) {
            throw IllegalArgumentException("ptType can't be null")
        }
        return PrinterManager.getPrinter(ptType)
    }

    /**
     * Turns one status read into a single RESULT_ code; a disconnected printer gives
     * RESULT_DISCONNECT without any status query.
     */
    private fun getPrinterStatus(printer: CommonPrinter): Int {
        // 是否连接
        if (!printer.isConnected()) {
            return RESULT_DISCONNECT
        }
        // 打印机状态
        val status = printer.getPrinterStatus() ?: let {
            // Reached when getPrinterStatus returns null: wait one second, then report
            // RESULT_SUCCESS.
            Thread.sleep(1000)
            return RESULT_SUCCESS
        }
        Logger.debug("checkStatus", status.toString())
        // The flags are tested in a fixed order, and the first one that is set wins. Example: busy
        // and out of paper reports RESULT_PRINTING, and idle with low power reports RESULT_SUCCESS
        // because isIdle is tested before isLowPow.
        val code: Int = if (status.isBusy) {
            RESULT_PRINTING
        } else if (status.isOverHeat) {
            RESULT_OVERHEAT
        } else if (status.isCoverOpened) {
            RESULT_COVER_OPEN
        } else if (status.isPrintSuccessNoPaper) {
            RESULT_PRINT_SUCCESS_NO_PAPER
        } else if (status.isNoPaper) {
            RESULT_NO_PAPER
        } else if (status.isUnknownError) {
            RESULT_FAIL
        } else if (status.isIdle) {
            RESULT_SUCCESS
        } else if (status.isLowPow) {
            RESULT_LOW_BATTERY
        } else {
            RESULT_SUCCESS
        }
        return code
    }

    private fun getPrinterBattery(printer: CommonPrinter): Int {
        // 是否连接
        if (!printer.isConnected()) {
            return RESULT_DISCONNECT
        }
        // The battery value is returned as it comes. When none is read, the method waits one
        // second and returns RESULT_SUCCESS, which is 0; a disconnected printer gives
        // RESULT_DISCONNECT, which is 2.
        return printer.getPrintBattery() ?: let {
            Thread.sleep(1000)
            RESULT_SUCCESS
        }
    }

    private fun checkPrinterStatus(printer: CommonPrinter, timeout: Int): Int {
        val printStartTime = SystemClock.elapsedRealtime()
        while (true) {
            val status = getPrinterStatus(printer)
            if (status != RESULT_PRINTING) {
                return status
            }
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (elapsedRealtime - printStartTime > timeout) {
                return RESULT_FAIL
            }
            Thread.sleep(10)
        }
    }

    /**
     * Looks for the MAC by address in the adapter's bonded set. An invalid MAC makes
     * getRemoteDevice throw, which is caught and gives false; a null or empty set also gives
     * false.
     */
    @SuppressLint("MissingPermission")
    private fun isBonded(bluetoothManager: BluetoothManager, mac: String): Boolean {
        try {
            val device = bluetoothManager.adapter.getRemoteDevice(mac)
            val devices = bluetoothManager.adapter.bondedDevices
            if (devices != null && devices.isNotEmpty()) {
                for (bonded in devices) {
                    if (bonded.address == device.address) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 蓝牙是否配对上并连接中
     */
    private fun isConnected(
        bluetoothManager: BluetoothManager,
        mac: String,
        printer: CommonPrinter
    ): Boolean {
        try {
            val device = bluetoothManager.adapter.getRemoteDevice(mac)
            // BluetoothDevice.isConnected is called through reflection. Any failure, such as a
            // missing method, a security error or a cast error, is logged, and the printer
            // object's state decides.
            val isConnected = BluetoothDevice::class.java.getDeclaredMethod("isConnected").invoke(device) as Boolean
            if (isConnected) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when the system reports no link or when the reflective call failed.
        return printer.isConnected()
    }

    /**
     * Uses the same address lookup as isBonded, then returns BluetoothApi.removeBond's result for
     * the matching device; an invalid address or a device that is not bonded gives false.
     */
    @SuppressLint("MissingPermission")
    private fun delBonded(bluetoothManager: BluetoothManager, mac: String): Boolean {
        try {
            val device = bluetoothManager.adapter.getRemoteDevice(mac)
            val devices = bluetoothManager.adapter.bondedDevices
            if (devices != null && devices.isNotEmpty()) {
                for (bonded in devices) {
                    if (bonded.address == device.address) {
                        return BluetoothApi.getInstance(context)
                            .removeBond(bonded)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Exceptions, such as an invalid address, are logged and turned into false instead of being
     * thrown.
     */
    private fun createBond(bluetoothManager: BluetoothManager, mac: String): Boolean {
        return try {
            val device = bluetoothManager.adapter.getRemoteDevice(mac)
            BluetoothApi.getInstance(context).createBond(device)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    companion object {
        const val CHANNEL_NAME = "dodoPrint/printer"
        const val CODE_SUCCESS = 0
        const val CODE_FAIL = 1
        const val METHOD_CONNECT = "ptConnect"
        const val METHOD_DISCONNECT = "ptDisconnect"
        const val METHOD_SETUP_PAGE = "ptSetupPage"
        const val METHOD_SET_DARKNESS = "ptSetDarkness"
        const val METHOD_DRAW_BITMAP = "ptDrawBitmap"
        const val METHOD_PRINT_SET_CUTTER = "ptSetCutter"
        const val METHOD_PRINT_ON_START = "ptOnStart"
        const val METHOD_PRINT_ON_PAUSE = "ptOnPause"
        const val METHOD_PRINT_ON_FINISH = "ptOnFinish"
        const val METHOD_PRINT_NO_RESPONSE = "ptPrintNoResponse"
        const val METHOD_PRINT_READ_RESPONSE = "ptPrintReadResponse"
        const val METHOD_STATUS = "ptStatus"
        const val METHOD_BATTERY = "ptBattery"
        const val METHOD_RESET = "ptReset"
        const val METHOD_PRINT_SET_PAPER_GAP = "ptSetPaperGap"
        const val METHOD_SUPPORT_GLOBAL = "ptSupportGlobal"
        const val METHOD_PARAMETER = "ptParameter"
        const val METHOD_SET_QUALITY = "ptSetQuality"
        const val RESULT_CODE = "code"
        /**
         * The branches put these values under the "code" key: 0 means success and 1 means a
         * general failure. Status, print-result and battery replies can carry other values.
         */
        const val RESULT_SUCCESS = 0
        const val RESULT_FAIL = 1
        const val RESULT_DISCONNECT = 2
        const val RESULT_LOW_BATTERY = 3
        const val RESULT_NO_PAPER = 4
        const val RESULT_COVER_OPEN = 5
        const val RESULT_OVERHEAT = 6
        const val RESULT_PRINTING = 7
        const val RESULT_PRINT_SUCCESS_NO_PAPER = 8
        const val METHOD_DEL_BLUETOOTH = "ptDelBluetooth"
        const val METHOD_IS_CONNECTED = "ptIsConnected"
    }
}
