/*
 * Drives an ESC-style printer over Bluetooth through an EscPrinter that is created once the
 * connection succeeds. openConnection starts the link, and its success callback builds _esc,
 * clears the stored page and starts a listener that turns incoming bytes into the shared status
 * field. drawBitmap sends each image at once and also keeps it, so print can resend the images for
 * extra copies, feed or advance the label, then request and read an end-of-print status.
 * printStatus asks the printer for status and waits briefly for the listener to answer through the
 * readStatus flag, while getPrinterStatus only returns the last status seen.
 */
package com.selvitia.dodo.printer.printer

import app.printer.Logger

import channel.BluetoothChannel

import connection.BluetoothConnection
import connection.BluetoothConnector
import connection.ConnectionListener

import esc.EscPrinter
import esc.EscPrinterFactory

import util.ByteUtils

import escpos.command.ImageCommand
import escpos.command.LocationCommand

import layout.Location

import source.BitmapSource

import listener.DataListenerCallback
import listener.DataListenerFactory
import listener.DataListenerRunner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.PrinterStatus

class AYEscPrinter : CommonPrinter() {

    /**
     * Set from the default adapter in init; openConnection uses it, so init must come first.
     */
    lateinit var myBluetoothAdapter: BluetoothAdapter
    private var connection: BluetoothConnection? = null
    private var dataListenerRunner: DataListenerRunner? = null
    private var _esc: EscPrinter? = null

    /**
     * Raised by printStatus and lowered by the listener after it parses a reply not starting with
     * 0xFF; it is written and read on different threads.
     */
    @Volatile
    private var readStatus = false

    /**
     * Time of the last closeConnection in milliseconds; openConnection uses it to space out a
     * reconnect.
     */
    private var time: Long = 0

    /**
     * Replaced as a whole by the listener thread and by print, and read by the status getters.
     */
    @Volatile
    private var status = PrinterStatus()

    /**
     * The images sent to the current printer object since the last print, each with its location;
     * print draws them again for each further copy.
     */
    private val page = ArrayList<Pair<LocationCommand, ImageCommand>>()

    override fun init(context: Context) {
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Runs on the listener's thread. For example, a 5-byte packet starting with 0xFF is read as
     * records at offsets 0 and 2, and the lone last byte is dropped; only records whose first byte
     * is 0xFF are parsed, and the last one parsed becomes the status.
     */
    private fun dataListen(channel: BluetoothChannel?) {
        dataListenerRunner =
            DataListenerFactory.forChannel(channel)
                .listen(object : DataListenerCallback {
                    override fun action(received: ByteArray) {
                        if (received.isEmpty()) return
                        Logger.dumpBytes("dataListener", "received", received)

                        if (received.get(0) == 0xff.toByte()) {
                            // Data starting with 0xFF holds 2-byte status records
                            var index = 0
                            while (index < received.size) {
                                if (received.size - index < 2) {
                                    //数据不长不对齐
                                    break
                                }
                                val state = ByteUtils.slice(received, index, index + 2)
                                if (state.get(0) == 0xff.toByte()) {
                                    val printerStatus =
                                        PrinterStatus()
                                    printerStatus.parseForAY(state)
                                    status = printerStatus
                                }
                                index += 2
                            }
                        } else {
                            Logger.dumpBytes(
                                "dataListener",
                                "readStatus = $readStatus",
                                received
                            )
                            // Other data is parsed as status only while printStatus is waiting for
                            // a reply; otherwise it is only logged.
                            if (readStatus) {
                                Logger.dumpBytes(
                                    "dataListener",
                                    "readStatus",
                                    received
                                )
                                val printerStatus =
                                    PrinterStatus()
                                printerStatus.parseForAY(received)
                                status = printerStatus
                                readStatus = false
                            }
                        }
                    }
                }).start()
    }

    override fun getBrand(): String {
        return "AXESCPrinter"
    }

    @Throws(InterruptedException::class)
    override fun openConnection(mac: String): Boolean {
        // Reset so that values from an earlier connection are not reported.
        status = PrinterStatus()
        val remoteDevice = myBluetoothAdapter.getRemoteDevice(mac)
        // Wait if the connection was closed less than 1.5 s ago
        if (System.currentTimeMillis() - time < 1500) {
            // The pause is a fixed 1000 ms, not the rest of the 1.5 s window.
            Thread.sleep(1000)
        }

        connection = BluetoothConnector.instance().connect(remoteDevice, object : ConnectionListener {

            // Until this runs, _esc is null, so drawing and printing send nothing, the battery
            // query gives null and status calls return the cached value.
            override fun onConnectSuccess(channel: BluetoothChannel?) {
                _esc = EscPrinterFactory.create(channel)
                page.clear()
                dataListen(channel)
            }

            override fun onConnectFail(message: String?, e: Throwable?) {}

            override fun onConnectionStateChanged(device: BluetoothDevice, state: Int) {

            }
        })
        // connection is non-null here because it was assigned just above; the result of open is
        // returned.
        return connection!!.open(null)
    }

    override fun closeConnection(): Boolean {
        time = System.currentTimeMillis()
        // close is skipped when no connection exists, but the timestamp is still recorded.
        connection?.close()

        return true
    }

    override fun isConnected(): Boolean {
        return connection != null && (connection!!.isConnected())
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onFinish(finished: Boolean): Boolean {
        return false
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var bitmap = data
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            bitmap = Bitmap.createBitmap(
                data,
                0,
                0,
                data.width,
                data.height,
                matrix,
                true
            )
        }
        val locationCommand = LocationCommand.builder().location(Location.CENTER).build()
        val imageSource = BitmapSource(bitmap)
        // Any positive compress value turns compression on.
        val imageCommand = ImageCommand.builder()
            .image(imageSource)
            .compress(compress > 0)
            .build()

        // Without _esc the image is neither sent nor kept, and the method still returns true.
        if (null != _esc) {
            _esc!!.initialize().enable().location(locationCommand).image(imageCommand)
            page.add(locationCommand to imageCommand)
        }

        return true
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    /**
     * A count below 1 prints once. With copies = 3, pass 1 only advances past the images
     * drawBitmap already sent, and passes 2 and 3 resend the stored page before advancing.
     */
    override fun print(copies: Int): Boolean {
        for (copy in 1..maxOf(copies, 1)) {
            if (copy > 1) for ((location, image) in page) {
                _esc?.initialize()?.enable()?.location(location)?.image(image)
            }
            if(paperType != PAPER_CONTINUOUS){
                _esc?.nextLabel()
            }else{
                _esc?.feed(96)
            }
        }
        // Cleared so that the drawBitmap calls of the next job start an empty page.
        page.clear()

        //打印结束后请求一次状态
        _esc?.requestEndStatus()
        _esc?.flush()
        try {
            if (null != _esc) {
                val readBytes = _esc!!.readBytes()
                Logger.dumpBytes("_esc", "print", readBytes)
                // On label paper, a reply of two or more bytes becomes a new status unless it ends
                // in 0x4b, and a shorter or empty reply is parsed into the current status object;
                // on continuous paper, a non-empty reply not ending in 0xaa becomes the new
                // status.
                if(paperType != PAPER_CONTINUOUS){
                    if(readBytes.size >= 2){
                        if(readBytes[readBytes.size-1] != 0x4b.toByte() ){
                            val printerStatus =
                                PrinterStatus()
                            printerStatus.parseForAY(readBytes)
                            status = printerStatus
                        }

                    }else{
                        status.parseForAY(readBytes)
                    }
                }else{
                    if(readBytes.size >= 1){
                        if(readBytes[readBytes.size-1] != 0xaa.toByte() ){
                            val printerStatus =
                                PrinterStatus()
                            printerStatus.parseForAY(readBytes)
                            status = printerStatus
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.error("_esc", "print red Exception,$e")
        }
        // Returns true whatever the reply, even after a read failure.
        return true
    }

    override fun onPause(): Boolean {
        return true
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // Maps darkness onto three levels: 1 or less gives 0, 2 gives 1, and 3 or more gives 2;
        // unlike the setup values, the command is flushed at once.
        if (darkness <= 1) {
            _esc?.density(0)
        } else if (darkness >= 3) {
            _esc?.density(2)
        } else {
            _esc?.density(1)
        }
        _esc?.flush()
        return true
    }

    override fun getPrintBattery(): Int? {
        try {
            if (null != _esc) {
                _esc!!.requestBattery()
                _esc!!.flush()
                val readBytes: ByteArray = _esc!!.readBytes()
                Logger.dumpBytes("_esc", "getPrintBattery", readBytes)
                if (readBytes.size >= 2) {
                    // The second reply byte is the result; toInt keeps its sign, so a byte above
                    // 127 comes back negative.
                    return readBytes[1].toInt()
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("_esc", "getPrintBattery Exception,$e")
        }
        return null
    }

    override val printStatus: PrinterStatus? get() {
        try {
            if (null != _esc) {
                _esc!!.requestStatus()
                // Set before the request goes out, so the listener takes even a quick reply.
                readStatus = true
                _esc!!.flush()

                val time = System.currentTimeMillis()
                // Polls every 50 ms for up to 1000 ms. If no reply clears the flag, the old status
                // is returned and readStatus stays raised, so a later packet not starting with
                // 0xFF is still taken as the status reply.
                while (readStatus && System.currentTimeMillis() - time < 1000) {
                    Thread.sleep(50)
                }
                Logger.debug(
                    "getPrintStatus",
                    "getPrintStatus readStatus = $readStatus"
                )
                return status
            }
        } catch (e: Exception) {
            Logger.error("_esc", "getPrintStatus Exception,$e")
        }
        return status
    }

    /**
     * Returns the cached value without querying the printer.
     */
    override fun getPrinterStatus(): PrinterStatus? {
        return status
    }
}
