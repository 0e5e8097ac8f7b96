/*
 * Prints each page by buffering a reset command followed by bitmap-mode image bytes in byteData,
 * after rotating the bitmap when isReverse is set. print sends everything in one write. Cutting
 * follows the stored settings: onStart records the total and starting page, and setCutter records
 * the cut mode. In cutter mode print cuts every cutNumber pages and after the last page. Batch
 * mode cuts once in onFinish.
 */
package com.selvitia.dodo.printer

import api.BluetoothApi

import app.printer.JxPrinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

class ESC2Print : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter

    var byteData = ArrayList<ByteArray>()


    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var inputData = data
        if (isReverse) {
            val m = Matrix()
            m.setRotate(180f)
            inputData = Bitmap.createBitmap(data, 0, 0, data.width, data.height, m, true)
        }
        // The printer is reset right away. An esc_reset is also queued, so each page in the merged
        // stream begins with its own reset.
        jxPrinter.reset()

        byteData.add(JancsinnOrder.esc_reset())
        // Mode 1 with imageLimit and binThreshold controls how the bitmap is encoded.
        byteData.addAll(JancsinnOrder.esc_bitmap_mode(1, inputData, imageLimit, binThreshold))
        return true
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        cutType = type
        cutNumber = number
        return true
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun onFinish(finish: Boolean): Boolean {
        if (cutType == CUT_TYPE_BATCH) {
            return jxPrinter.sendData(JancsinnOrder.esc_CUTTER())
        }
        return true
    }

    override fun onStart(total: Int, page: Int): Boolean {
        totalPage = total
        printPage = page
        return true
    }

    override fun onPause(): Boolean {
        if (paperType == PAPER_CONTINUOUS) {
            // Only continuous paper is fed on pause.
            return jxPrinter.feedPaper(96)
        }
        return true
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun print(copies: Int): Boolean {
        if (paperType != PAPER_CONTINUOUS) {
            byteData.add(JancsinnOrder.esc_print_label())
        }

        var all = ByteArray(0)
        for (b in byteData) {
            all = JancsinnOrder.byteMerger(all, b)
        }
        jxPrinter.sendData(all)

        if (cutType == CUT_TYPE_CUTTER) {
            // With totalPage 4 and cutNumber 3, page 3 cuts in the first branch and page 4 cuts in
            // the second, so the final page is always followed by a cut.
            printPage++
            if (printPage in 1 until totalPage) {
                if (printPage % cutNumber == 0) {
                    jxPrinter.sendData(JancsinnOrder.esc_CUTTER())
                }
            } else if (totalPage >= printPage) {
                jxPrinter.sendData(JancsinnOrder.esc_CUTTER())
            }
        }

        // Emptied after sending, so pages do not accumulate across calls.
        byteData.clear()

        return true
    }

    override fun getPrinterStatus(): PrinterStatus {
        // A new PrinterStatus is returned with no query sent.
        return PrinterStatus();
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun getBrand(): String {
        return ""
    }
}
