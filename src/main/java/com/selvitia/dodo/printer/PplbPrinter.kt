/*
 * Drives a printer through the shared PrinterManager.JXPrinter over Bluetooth, building PPLB
 * command chunks with the JancsinnOrder pplb_ helpers. Page setup, graphics and copy commands are
 * all queued in byteData and sent in a single write from print, so the copy count travels with the
 * page data. Darkness, quality and cutter calls are not supported and return false, and the status
 * is always a default PrinterStatus.
 */
package com.selvitia.dodo.printer

import android.content.Context
import android.graphics.Bitmap
import api.BluetoothApi
import app.printer.JxPrinter
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

class PplbPrinter : CommonPrinter() {

    /**
     * Bound in init; using any other method before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var jxPrinter: JxPrinter
    var byteData = ArrayList<ByteArray>()

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun getBrand(): String {
        return "PPLB"
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun setPrintQuality(speed: Int): Boolean {
        return false
    }

    override fun setCutter(cutType: Int, cutNumber: Int): Boolean {
        return false
    }

    override fun openConnection(address: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(address)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }

    override fun realSetupPage(): Boolean {
        // Each page's queue starts with the pplb_clear chunk, ahead of the page setup chunks.
        byteData.add(JancsinnOrder.pplb_clear())
        byteData.addAll(
            JancsinnOrder.pplb_pageSetup(
                width, height, paperType == PAPER_CONTINUOUS
            )
        )
        return true
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        // Unlike JancsinnPrinter, the bitmap is not cropped before it is encoded.
        byteData.addAll(
            JancsinnOrder.pplb_graphic(
                x, y, bitmap, true, imageLimit, binThreshold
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
        // Copies are sent in batches of at most 65535
        var number = printNumber
        // For example, 70000 copies queue one print chunk for 65535 and one for 4465; a count of 0
        // or less queues no print chunk, but the page data is still sent.
        while (number > 65535) {
            byteData.addAll(JancsinnOrder.pplb_print(65535))
            number -= 65535
        }
        if (number > 0) {
            byteData.addAll(JancsinnOrder.pplb_print(number))
        }

        var allCmd = ByteArray(0)
        for (cmd in byteData) {
            allCmd = JancsinnOrder.byteMerger(allCmd, cmd)
        }
        // Queued chunks are merged in order, so the clear, page setup, graphics and print commands
        // reach the printer in that order.
        jxPrinter.sendData(allCmd)
        byteData.clear()
        // Returns true whatever sendData returned.
        return true
    }
}
