package com.selvitia.dodo.printer

import api.BluetoothApi
import app.printer.JxPrinter
import android.content.Context
import android.graphics.Bitmap
import com.selvitia.dodo.utils.PrinterStatus

class JQPrinter : CommonPrinter() {

    lateinit var jxPrinter: JxPrinter

    override fun init(context: Context) {
        // Every init wraps a new JxPrinter around BluetoothApi.getInstance(context).
        jxPrinter = JxPrinter(BluetoothApi.getInstance(context))
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun setCutter(cutDepth: Int, cutHeight: Int): Boolean {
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

    override fun onStart(width: Int, height: Int): Boolean {
        return false
    }

    override fun onFinish(withFeed: Boolean): Boolean {
        return false
    }

    override fun drawBitmap(
        x: Int,
        y: Int,
        bitmap: Bitmap
    ): Boolean {
        // Passes x and y through, with the bitmap's own pixel size.
        return jxPrinter.drawBitmap(x, y, bitmap.width, bitmap.height, bitmap)
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
    }

    override fun print(quantity: Int): Boolean {
        var height = 1
        // Maps paperType 0 to 1, 1 to 0, 2 to 2 and anything else to 1. quantity is not used.
        when(paperType){
            0 -> {height=1}
            1 -> {height=0}
            2 -> {height=2}
            else -> {height=1}
        }
        // isReverse is passed as 1, otherwise 0.
        return jxPrinter.print(if(isReverse) 1 else 0, height)
    }

    override fun realSetupPage(): Boolean {
        // Feeds before page setup for every paperType except 1.
        if (paperType != 1)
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
