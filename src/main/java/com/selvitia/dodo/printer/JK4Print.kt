/*
 * Builds TSPL command bytes in memory and sends them from a background thread through the shared
 * JxPrinter taken from PrinterManager. Page setup, bitmaps and print counts are appended to
 * byteData in call order, and print or onPause flush the buffer as one merged byte array. The
 * buffer and flags in the companion object are shared by every instance, and the volatile printing
 * flag prevents a second send while one is running.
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

class JK4Print : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onFinish(isAllPrint: Boolean): Boolean {
        return false
    }

    override fun drawBitmap(
        x: Int,
        y: Int,
        data: Bitmap
    ): Boolean {
        var bitmap = data
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            bitmap = Bitmap.createBitmap(data, 0, 0, data.width, data.height, matrix, true)
        }
        // The bitmap is only encoded into the buffer here, not sent; imageLimit and binThreshold
        // come from the base class and are passed to the encoder.
        byteData.addAll(JancsinnOrder.tspl_graphic(x, y, bitmap, true, imageLimit, binThreshold))
        return true
    }

    override fun getPrinterStatus(): PrinterStatus? {
        // Returns a default PrinterStatus without querying the device.
        return PrinterStatus()
    }

    override fun print(quantity: Int): Boolean {
        var count = quantity
        // Quantities above 65535 are split into several print commands; for example, 140000 gives
        // 65535, 65535 and 8930.
        while (count > 65535) {
            count -= 65535
            byteData.addAll(JancsinnOrder.tspl_print_n(65535))
        }
        if (count > 0)
            byteData.addAll(JancsinnOrder.tspl_print_n(count))

        sendPrintNum++
        if (((firstPrint && sendPrintNum >= 1) || !firstPrint) && byteData.size > 0 && !printing) {
            val sendCache: ArrayList<ByteArray> = ArrayList()
            // Copying before clearing gives the thread a list that later calls no longer append
            // to.
            sendCache.addAll(byteData)
            byteData.clear()
            firstPrint = false
            sendPrintNum = 0
            writeTSPL(sendCache)
        }
        return true
    }

    override fun realSetupPage(): Boolean {
        // Integer division converts pixels to the page units, so 400 by 240 becomes 50 by 30.
        byteData.addAll(JancsinnOrder.tspl_pageSetup(width / 8, height / 8))
        // Paper types other than the three listed add no gap or black-line command.
        when (paperType) {
            PAPER_LABEL -> byteData.add(JancsinnOrder.tspl_GAP(2))
            PAPER_CONTINUOUS -> byteData.add(JancsinnOrder.tspl_GAP(0))
            PAPER_BLACK_LABEL -> byteData.add(JancsinnOrder.tspl_BLINE(3))
        }
        byteData.add(JancsinnOrder.tspl_cls())             //清缓存
        return true
    }

    override fun onPause(): Boolean {
        if (byteData.size > 0) {
            // Busy-waits for a running send to finish, so the remaining commands go out after it.
            while (printing) {}
            val sendCache: ArrayList<ByteArray> = ArrayList()
            sendCache.addAll(byteData)
            byteData.clear()
            writeTSPL(sendCache)
        }
        firstPrint = true
        return true
    }

    companion object {
        @Volatile
        var printing = false
        var sendPrintNum = 0
        var firstPrint = true
        var byteData: ArrayList<ByteArray> = ArrayList() // 打印指令存储
    }

    private fun writeTSPL(commands: ArrayList<ByteArray>) {
        // printing is set before the thread starts, so a print call made in the meantime does not
        // start a second send.
        printing = true
        object : Thread() {
            override fun run() {
                var all = ByteArray(0)
                for (command in commands) {
                    all = JancsinnOrder.byteMerger(all, command)
                }
                jxPrinter.sendData(all)
                printing = false
            }
        }.start()
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun getBrand(): String {
        return "JK_4_TSPL"
    }

}
