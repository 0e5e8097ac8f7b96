/*
 * Drives a printer through the shared PrinterManager.JXPrinter over a Bluetooth link.
 * realSetupPage and drawBitmap only queue command chunks in byteData, so they must run before
 * print for each page. print joins the queued chunks, sends them in one write, clears the queue
 * and then asks for the copies in batches. Status is read with a query that expects a two-byte
 * reply, unless the last print asked for more than one copy. The class is open, and
 * JancsinnX35Printer reuses its queue and connection code.
 */
package com.selvitia.dodo.printer

import android.content.Context
import android.graphics.Bitmap
import api.BluetoothApi
import app.printer.JxPrinter
import app.printer.Logger
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

open class JancsinnPrinter : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter
    /**
     * Copy count of the most recent print, starting at 1; getPrinterStatus returns a default
     * status without querying while it is above 1.
     */
    var count = 1
    /**
     * Command chunks in queue order, filled by page setup and drawing and emptied by print.
     */
    var byteData = ArrayList<ByteArray>()

    override fun init(context: Context) {
        // Every other method dereferences jxPrinter, so calling them before init throws
        // UninitializedPropertyAccessException.
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun getBrand(): String {
        return "Jancsinn"
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // Darkness goes to the printer as a decimal string under parameter id 21, and the printer
        // call's result is returned as is.
        return jxPrinter.setParameter(21, darkness.toString())
    }

    override fun setPrintQuality(speed: Int): Boolean {
        return jxPrinter.setParameter(22, speed.toString())
    }

    override fun setCutter(cutType: Int, cutNumber: Int): Boolean {
        return false
    }

    override fun openConnection(address: String): Boolean {
        // The cast throws ClassCastException if the connection API is not a BluetoothApi.
        var connect = (jxPrinter.getConnectionApi() as BluetoothApi).connect(address)
        if (connect) {
            // Printers that do not answer the status command are disconnected
            if (jxPrinter.readPrinterInfo() == null) {
                Logger.error(mTag, "打印机异常，不支持匠辛状态指令，断开连接")
                // Closing here stops an open link from staying up while the method reports false.
                jxPrinter.getConnectionApi().closeConnection()
                connect = false
            }
        }
        return connect
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun getPrinterStatus(): PrinterStatus {
        // No status query after a multi-copy print
        if (count > 1) return PrinterStatus()
        // Clearing first makes the two bytes read next belong to this query rather than to earlier
        // traffic.
        jxPrinter.getConnectionApi().clearReadBuffer()
        jxPrinter.sendData(byteArrayOf(16, 4, 5))
        val data = ByteArray(2)
        val isOk = jxPrinter.readStatus(data);
        val status = PrinterStatus()
        if (isOk) {
            status.parse(data)
        } else {
            // A failed read is reported as busy and not idle, instead of being parsed from an
            // unfilled buffer.
            status.isBusy = true
            status.isIdle = false
        }
        return status;
    }

    override fun realSetupPage(): Boolean {
        byteData.add(
            JancsinnOrder.gj_page_setup(
                width, height,
                paperType.toByte()
            )
        )
        return true
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        val realBitmap =
            if (bitmap.width > 576) Bitmap.createBitmap(bitmap, 0, 0, 576, bitmap.height) else
                bitmap
        byteData.addAll(
            JancsinnOrder.gj_graphic(
                x,
                y,
                realBitmap,
                true,
                true,
                imageLimit,
                binThreshold
            )
        )
        return true
    }

    override fun onStart(totalPage: Int, printPage: Int): Boolean {
        return false
    }

    override fun onFinish(isLastPage: Boolean): Boolean {
        return false
    }

    override fun print(printNumber: Int): Boolean {
        var allCmd = ByteArray(0)
        // Chunks are merged in queue order, so the page setup chunk comes before the graphics
        // chunks.
        for (cmd in byteData) {
            allCmd = JancsinnOrder.byteMerger(allCmd, cmd)
        }
        jxPrinter.sendData(allCmd)
        byteData.clear()

        this.count = printNumber
        // Copies are sent in batches of at most 255
        var totalNumber = printNumber
        // For example, 600 copies go out as 255, 255 and then 90, and only the last batch's result
        // is returned; a count of 0 or less sends no copy request and returns true.
        while (totalNumber > 255) {
            jxPrinter.printCopies(isReverse, 255)
            totalNumber -= 255
        }
        return if (totalNumber > 0) jxPrinter.printCopies(isReverse, totalNumber) else true
    }
}
