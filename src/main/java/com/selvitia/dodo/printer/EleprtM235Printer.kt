/*
 * Prints each page as soon as drawBitmap receives it, with no buffering. drawBitmap rotates the
 * image when isReverse is set, forces it to 576 dots wide and hands it to printBitmap. print then
 * only moves the paper according to paperType and does not use copies. Paper types other than
 * label, continuous and black label get no movement. The cutter, start and finish hooks do nothing
 * and return false, and status and battery are both null.
 */
package com.selvitia.dodo.printer

import api.BluetoothApi

import app.printer.JxPrinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

class EleprtM235Printer : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter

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

        // Wider images keep only their leftmost 576 columns.
        if (inputData.width > 576) inputData = Bitmap.createBitmap(inputData, 0, 0, 576, inputData.height)
        // After the crop above, this branch only sees images narrower than 576.
        if (inputData.width < 576) {
            // pad narrower images to the full 576 dot print width
            val padded = Bitmap.createBitmap(576, data.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(padded)
            val paint = Paint();
            paint.setAntiAlias(true)
            paint.setDither(false)
            // The identity matrix draws the image at the origin, so the padding ends up on the
            // right.
            canvas.drawBitmap(inputData, Matrix(), paint)
            inputData = padded
        }
        if (paperType == PAPER_LABEL) {
            // Label paper is positioned before every bitmap, not once per job.
            jxPrinter.positionPaper(0, 0, 60)
        }
        return jxPrinter.printBitmap(inputData, true, null)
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

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun print(copies: Int): Boolean {
        if (paperType == PAPER_LABEL) {
            // Each paper type gets its own positioning arguments after the page. The result of
            // positionPaper is ignored, and true is returned.
            jxPrinter.positionPaper(1, 600, 0)
        } else if (paperType == PAPER_CONTINUOUS) {
            jxPrinter.positionPaper(0, 180, 0)
        } else if (paperType == PAPER_BLACK_LABEL) {
            jxPrinter.positionPaper(3, 180, 0)
        }
        return true
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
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
        return "Eleprt"
    }
}
