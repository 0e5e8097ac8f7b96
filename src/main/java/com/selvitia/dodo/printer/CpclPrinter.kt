/*
 * Builds CPCL print jobs by adding command byte arrays from JancsinnOrder to byteData in call
 * order: page setup with optional contrast, speed and gap or black-line commands, then graphics,
 * and finally the print command. print joins the whole buffer, sends it through jxPrinter and
 * clears it for the next job. init must run before any method that touches jxPrinter. The darkness
 * and quality setters only store values, which the next realSetupPage writes out. The status and
 * battery are not read from the device.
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

class CpclPrinter : CommonPrinter() {
    /**
     * This is lateinit and is set only by init, so connection, status and print calls before init
     * throw UninitializedPropertyAccessException.
     */
    lateinit var jxPrinter: JxPrinter
    private var mDarkness = 0
    private var mQuality = 0
    /**
     * The public setters set these flags and nothing clears them, so a value set once is written
     * into every later page setup.
     */
    private var setDarkness = false
    private var setQuality = false
    override fun getBrand(): String {
        return "CPCL"
    }

    /**
     * Only print clears this buffer, so two setupPage calls without a print between them send both
     * page setups in the next job.
     */
    var byteData = arrayListOf<ByteArray>()
    private fun contrast(value: Int): Boolean {
        val cmd: String = "CONTRAST $value"
        byteData.addAll(JancsinnOrder.cpcl_portSendCmd(cmd))
        return true
    }

    private fun speed(value: Int): Boolean {
        val cmd: String = "SPEED $value"
        byteData.addAll(JancsinnOrder.cpcl_portSendCmd(cmd))
        return true
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected
    }

    /**
     * Returns a new PrinterStatus each time and never asks the printer.
     */
    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    private fun setPrintDarkness(): Boolean {
        return contrast(mDarkness)
    }

    private fun setPrintQuality(): Boolean {
        return speed(mQuality)
    }

    override fun print(copies: Int): Boolean {
        // Label paper maps to 1, continuous paper to 0, black-label paper to 2, and any other
        // type, such as PAPER_TATTOO, to 1.
        var mode = if (paperType == PAPER_LABEL) {
            1
        } else if (paperType == PAPER_CONTINUOUS) {
            0
        } else if (paperType == PAPER_BLACK_LABEL) {
            2
        } else {
            1
        }
        byteData.addAll(JancsinnOrder.cpcl_print(0, mode))
        var data = byteArrayOf()
        // The commands are joined in the order they were added, so the page setup comes before the
        // graphics and the print command comes last.
        byteData.forEach {
            data = JancsinnOrder.byteMerger(data, it)
        }
        jxPrinter.sendData(data)
        // The buffer is cleared whatever sendData did, and print reports true without checking the
        // send.
        byteData.clear()
        return true
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // Values above 3 are capped, so 5 becomes CONTRAST 3; values of 3 or below, negatives
        // included, pass through unchanged.
        mDarkness = if (darkness > 3) {
            3
        } else darkness
        setDarkness = true
        return true
    }

    override fun setPrintQuality(quality: Int): Boolean {
        // Quality 0 becomes SPEED 5, 1 becomes SPEED 3, and any other value becomes SPEED 0.
        mQuality = when (quality) {
            0 -> 5
            1 -> 3
            else -> 0
        }
        setQuality = true
        return true
    }

    /**
     * Cutting, start and finish steps are not supported by this driver, and each of these calls
     * reports false.
     */
    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onFinish(isAllPrint: Boolean): Boolean {
        return false
    }

    override fun openConnection(address: String): Boolean {
        // The cast assumes a Bluetooth connection; any other connection type throws
        // ClassCastException.
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(address)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun realSetupPage(): Boolean {
        // The last argument is true only when dpiDot is above 8, for example 12 but not 8.
        byteData.addAll(JancsinnOrder.cpcl_pageSetup(width, height, dpiDot > MM2Dot))
        // Once set, darkness and quality go into every label, after its "!" line.
        if (setDarkness) setPrintDarkness()
        if (setQuality) setPrintQuality()
        // Continuous paper has no gap or mark, so no such command is added.
        if (paperType == PAPER_CONTINUOUS) return true
        if (paperType == PAPER_LABEL) {
            // With the defaults, the gap is 2 * 8 = 16 dots and the black line is 3 * 8 = 24 dots.
            byteData.addAll(JancsinnOrder.cpcl_GAP(gapInMM * dpiDot))
        } else if (paperType == PAPER_BLACK_LABEL) {
            byteData.addAll(JancsinnOrder.cpcl_BLINE(bLineInMM * dpiDot))
        }
        return true
    }

    /**
     * Adds no command and reports false.
     */
    fun feed(): Boolean {
        return false
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        val bmp = if (isReverse) {
            val matrix = Matrix()
            // Rotate 180 degrees
            matrix.setRotate(180f)
            // Filtering is on for the rotated copy, and the caller's bitmap is left as it is.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else {
            bitmap
        }
        // Only imageLimit and binThreshold are passed here; compress, colorType and redThreshold
        // are not used by this driver.
        byteData.addAll(
            JancsinnOrder.cpcl_graphic(
                x,
                y,
                bmp,
                true,
                imageLimit,
                binThreshold
            )
        )
        return true
    }

    /**
     * Battery level is not reported, so callers get null.
     */
    override fun getPrintBattery(): Int? {
        return null
    }

}
