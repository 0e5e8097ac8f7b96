/*
 * Wraps a vendor printer singleton that also receives this object as its event listener, and every
 * callback is ignored here. Geometry is converted from pixels to pixels divided by 8. A page must
 * be set up and started by realSetupPage before bitmaps are drawn and print commits the job.
 */
package com.selvitia.dodo.printer

import jingchen.JingChenPrinter
import android.content.Context
import android.graphics.Bitmap
import com.selvitia.dodo.utils.PrinterStatus

class JCPrinter : CommonPrinter(), JingChenPrinter.JingChenListener {

    private lateinit var printer: JingChenPrinter

    override fun init(context: Context) {
        printer = JingChenPrinter.getInstance(context, this)
    }

    override fun isConnected(): Boolean {
        return printer.isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        return try {
            // A live connection is closed and given 20 ms to settle before reconnecting; an
            // exception anywhere returns false.
            val isConnected = printer.isConnected()
            if (isConnected){
                closeConnection()
                Thread.sleep(20)
            }
            printer.connect(mac)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // 传入值加 1 后设置
        return printer.setDarkness(darkness + 1)
    }

    override fun setPrintQuality(quality: Int): Boolean {
        // Quality 0 maps to mode 5, 1 maps to mode 3, and any other value keeps mode 1.
        var mode = 1
        when (quality) {
            0 -> mode = 5
            1 -> mode = 3
        }
        return printer.setQuality(mode)
    }

    override fun closeConnection(): Boolean {
        printer.close()
        return true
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
        try {
            // Position and size are given in pixels divided by 8.0. A failure returns false.
            return printer.drawBitmap(bitmap, x/8.0, y/8.0, bitmap.width/8.0, bitmap.height/8.0,0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
    }

    override fun print(printQuantity: Int): Boolean {
        // endJob runs after commitJob whatever the commit result, and that result is what the
        // method returns.
        printer.startJob()
        val committed = printer.commitJob(printQuantity)
        printer.endJob()
        return committed
    }

    override fun realSetupPage(): Boolean {
        // Label paper and unknown types give 1, continuous paper gives 0 and black-mark paper
        // gives 2. Reversed output is requested as a 180-degree page rotation rather than by
        // rotating bitmaps.
        var labelTypeMethod = 1
        when(paperType){
            PAPER_LABEL -> {labelTypeMethod=1}
            PAPER_CONTINUOUS -> {labelTypeMethod=0}
            PAPER_BLACK_LABEL -> {labelTypeMethod=2}
            else -> {labelTypeMethod=1}
        }

        printer.setupPage(width/8.0, height/8.0, if (isReverse) 180 else 0,  labelTypeMethod)
        printer.startPage()
        // Returns true without checking the result of either SDK call.
        return true
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    override fun electricityChange(level: Int) {}
    override fun getPrintBattery(): Int? {
        return null
    }

    override fun disConnect() {}
    override fun onConnectSuccess() {}
    override fun onConnectFail() {}
    override fun getBrand(): String {
        return "JingChen"
    }

    override fun onAbnormalResponse(res: Int) {}
}
