/*
 * Turns page bitmaps into command bytes and holds them in byteData until print sends them all in
 * one write. openConnection and onPause set firstPaper. drawBitmap reads it to decide whether the
 * previous page must be ended with eq_print before the next page starts. Tattoo paper skips that
 * step and gets its eq_print at the end of print instead.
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

class EQPrint : CommonPrinter() {

    /**
     * Assigned only in init, so init must run before any other call or the lateinit access throws.
     */
    lateinit var jxPrinter: JxPrinter

    /**
     * Stays true until the first page after a connect or pause has been started, and is passed to
     * eq_page_start.
     */
    var firstPaper = false

    var byteData = ArrayList<ByteArray>()

    override fun openConnection(mac: String): Boolean {
        firstPaper = true
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
        imageLimit = 1000
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var inputData = data
        if (isReverse) {
            val m = Matrix()
            m.setRotate(180f)
            inputData = Bitmap.createBitmap(data, 0, 0, data.width, data.height, m, true)
        }

        // On a later page of non-tattoo paper, the previous page is closed here. After onPause the
        // flag is true, so this step is skipped because onPause already sent the closing command.
        if (!firstPaper && paperType != PAPER_TATTOO) {
            jxPrinter.sendData(JancsinnOrder.eq_print(paperType, false))
        }
        jxPrinter.sendData(JancsinnOrder.eq_page_start(paperType, firstPaper))
        firstPaper = false
        // A compress value of 2 selects the gzip encoder. Any other value uses the plain encoder,
        // with fluid == 1 as its last flag.
        if (compress == 2) {
            byteData.addAll(JancsinnOrder.eq_graphic_gzip(inputData, this.binThreshold, imageLimit, false))
        } else {
            byteData.addAll(JancsinnOrder.eq_graphic(inputData, this.binThreshold, imageLimit, fluid == 1))
        }
        return true
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun onFinish(finish: Boolean): Boolean {
        return false
    }

    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onPause(): Boolean {
        firstPaper = true
        if (paperType != PAPER_TATTOO) {
            jxPrinter.sendData(JancsinnOrder.eq_print(paperType, true))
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
        // The chunks are joined into one array, so the printer receives a single write.
        var all = ByteArray(0)
        for (b in byteData) {
            all = JancsinnOrder.byteMerger(all, b)
        }
        jxPrinter.sendData(all)

        byteData.clear()
        if (paperType == PAPER_TATTOO) {
            jxPrinter.sendData(JancsinnOrder.eq_print(paperType, true))
            // Blocks the calling thread for two seconds after the tattoo print command.
            Thread.sleep(2000)
        }
        return true
    }

    override fun getPrinterStatus(): PrinterStatus {
        // Clearing stale bytes first keeps an older reply from being parsed as this status.
        jxPrinter.getConnectionApi().clearReadBuffer()
        jxPrinter.sendData(ByteArray(0))
        val recData = ByteArray(2)
        val isSuccess = jxPrinter.readStatus(recData)
        val status = PrinterStatus()
        if (isSuccess) {
            status.parse(recData)
        } else {
            // A failed read is reported as busy and not idle.
            status.isBusy = true
            status.isIdle = false
        }
        return status
    }

    override fun getPrintBattery(): Int? {
        jxPrinter.getConnectionApi().clearReadBuffer()
        jxPrinter.sendData(ByteArray(0))
        val receiverBuffer = ByteArray(6)
        // Waits up to 2000 for six bytes. If the read fails, the level is unknown and null is
        // returned.
        if (!jxPrinter.getConnectionApi().read(receiverBuffer, 0, receiverBuffer.size, 2000)) {
            return null
        }
        // The level is taken from the sixth reply byte.
        return receiverBuffer[5].toInt()
    }

    override fun setPrintQuality(quality: Int): Boolean {
        // quality levels 0..2 are sent to the printer in reverse order
        when (quality) {
            0 -> return jxPrinter.setParameter(22, "2")
            1 -> return jxPrinter.setParameter(22, "1")
            2 -> return jxPrinter.setParameter(22, "0")
            else -> return jxPrinter.setParameter(22, "$quality")
        }
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return jxPrinter.setParameter(21, darkness.toString())
    }

    override fun getBrand(): String {
        return ""
    }

}
