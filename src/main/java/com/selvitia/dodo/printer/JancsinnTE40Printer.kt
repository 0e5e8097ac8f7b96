/*
 * Drives a BLE printer through the shared PrinterManager.JXBlePrinter, sending each bitmap
 * straight to the printer instead of queuing commands. isTSPL picks one of two paired paths:
 * drawTsplBitmap followed by printTsplCopies, or printRasterBitmap followed by finishRasterPrint.
 * Page setup does nothing here, and the status is always a default PrinterStatus.
 */
package com.selvitia.dodo.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import api.BleApi
import app.printer.JxPrinter
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

class JancsinnTE40Printer : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter
    var isTSPL = true
    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXBlePrinter
    }

    override fun getBrand(): String {
        return "JancsinnTE40"
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun onStart(totalPage: Int, printPage: Int): Boolean {
        return false
    }

    override fun onFinish(isLastPage: Boolean): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // The density goes to the printer as a string, and the method returns false whatever that
        // call did; setPrintQuality behaves the same way with the speed.
        jxPrinter.setTsplDensity(darkness.toString())
        return false
    }

    override fun setPrintQuality(speed: Int): Boolean {
        jxPrinter.setTsplSpeed(speed.toString())
        return false
    }

    override fun setCutter(cutType: Int, cutNumber: Int): Boolean {
        return false
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        var realBitmap = bitmap
        // The bitmap is rotated before it is cropped, so the crops below keep the top-left part of
        // the rotated image.
        if (isReverse) {
            val m = Matrix()
            m.setRotate(180f)
            realBitmap = Bitmap.createBitmap(
                realBitmap, 0, 0, realBitmap.width, realBitmap.height, m, true
            )
        }
        // Crop to the printable area
        if (realBitmap.width > 864) {
            realBitmap = Bitmap.createBitmap(realBitmap, 0, 0, 864, realBitmap.height)
        }
        // For example, a 1000x2000 bitmap ends up as 864x1440.
        if (realBitmap.height > 1440) {
            realBitmap = Bitmap.createBitmap(realBitmap, 0, 0, realBitmap.width, 1440)
        }
        return if (isTSPL) {
            // The x and y arguments are not used; the horizontal position comes from offset.left
            // and the vertical position is 0.
            jxPrinter.drawTsplBitmap(offset.left, 0, realBitmap)
        } else {
            jxPrinter.printRasterBitmap(realBitmap)
        }
    }

    override fun print(printNumber: Int): Boolean {
        return if (isTSPL) {
            // isReverse is passed here as well, even though drawBitmap has already rotated the
            // image.
            jxPrinter.printTsplCopies(printNumber, isReverse)
        } else {
            jxPrinter.finishRasterPrint()
        }
    }

    override fun openConnection(address: String): Boolean {
        // The MTU of 512 is requested through BleApi directly, before the connection is made.
        BleApi.requestMtu(512)
        return (jxPrinter.getConnectionApi() as BleApi).connect(address)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }
}
