/*
 * Forwards drawing and printing to a JxPrinter that owns its own Bluetooth connection, created in
 * init. Page setup feeds non-continuous paper before setting the page size in pixels. print
 * converts the paper type and the reverse flag into the driver's numeric arguments.
 */
package com.selvitia.dodo.printer

import api.BluetoothApi
import app.printer.JxPrinter
import android.content.Context
import android.graphics.Bitmap
import com.selvitia.dodo.utils.PrinterStatus

class JQPrinter : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter

    override fun init(context: Context) {
        jxPrinter = JxPrinter(BluetoothApi.getInstance(context))
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        // The cast holds because init builds the printer on a BluetoothApi.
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
        bitmap: Bitmap
    ): Boolean {
        return jxPrinter.drawBitmap(x, y, bitmap.width, bitmap.height, bitmap)
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
    }

    override fun print(quantity: Int): Boolean {
        // Label paper and unknown types give 1, continuous paper gives 0 and black-mark paper
        // gives 2; the driver does not receive the quantity argument.
        var labelType = 1
        when(paperType){
            PAPER_LABEL -> {labelType=1}
            PAPER_CONTINUOUS -> {labelType=0}
            PAPER_BLACK_LABEL -> {labelType=2}
            else -> {labelType=1}
        }
        // Reverse printing is requested by passing 1 as the first argument, rather than by
        // rotating bitmaps.
        return jxPrinter.print(if(isReverse) 1 else 0, labelType)
    }

    override fun realSetupPage(): Boolean {
        if (paperType != PAPER_CONTINUOUS)
            feed()
        return jxPrinter.setupPage(width, height)
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun getBrand(): String {
        return "JiQiang"
    }

    fun feed(): Boolean {
        return jxPrinter.feed()
    }
}
