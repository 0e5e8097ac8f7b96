/*
 * Adapts a vendor SDK driven by static calls, so apart from the stored Context, darkness and
 * quality, all state lives inside the SDK. Most SDK calls return an integer where a value above 0
 * means success, while connect uses 0 for success and negative codes for specific failures. init
 * must run first because openConnection reads the lateinit context.
 */
package com.selvitia.dodo.printer

import hprt.HprtSdk
import app.printer.Logger
import android.content.Context
import android.graphics.Bitmap
import com.selvitia.dodo.utils.PrinterStatus
import java.io.UnsupportedEncodingException

class HPRTPrinter : CommonPrinter() {

    private var mDarkness = 0
    private var mQuality = 0
    private lateinit var mContext: Context
    override fun init(context: Context) {
        mContext = context
    }

    override fun isConnected(): Boolean {
        return HprtSdk.isConnected()
    }

    override fun openConnection(mac: String): Boolean {
        val res = HprtSdk.connect(mContext, mac)
        // Codes -1, -2 and -3 each log their own message, any other non-zero code logs the default
        // one, and false is returned either way.
        if (res == 0) {
            return true
        } else {
            var msg = "连接失败，未知错误"
            when (res) {
                -1 -> msg = "连接异常"
                -2 -> msg = "蓝牙地址错误"
                -3 -> msg = "打印机与SDK不匹配"
            }
            Logger.error(mTag, msg)
            return false
        }
    }

    override fun closeConnection(): Boolean {
        return HprtSdk.disconnect()
    }

    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onFinish(isAllPrint: Boolean): Boolean {
        return false
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    override fun drawBitmap(
        x: Int,
        y: Int,
        bitmap: Bitmap
    ): Boolean {
        // A result of 0 or below counts as failure.
        val res = HprtSdk.printBitmap(x.toString(), y.toString(), bitmap, 0,2)
        return res > 0
    }

    override fun getPrinterStatus(): PrinterStatus {
        var printerStatus = PrinterStatus()
        val status = HprtSdk.getStatus()
        // Each known status code sets exactly one flag; codes other than 0, 1, 2 and 6 are
        // reported as an unknown error.
        when (status) {
            0 -> printerStatus.isIdle = true
            1 -> printerStatus.isBusy = true
            2 -> printerStatus.isNoPaper = true
            6 -> printerStatus.isCoverOpened = true
            else -> printerStatus.isUnknownError = true
        }

        return printerStatus
    }

    override fun print(printQuantity: Int): Boolean {
        // Non-continuous paper is fed before printing; the SDK does not receive the quantity
        // argument.
        if (paperType != PAPER_CONTINUOUS) {
            feed()
        }
        val res = if (isReverse) HprtSdk.printRotated() else HprtSdk.print()
        return res > 0
    }

    override fun realSetupPage(): Boolean {
        val res = HprtSdk.setPageArea("0", "200", "200", height.toString(), "1")
        // The width is set only when the page area call succeeded, because && stops at the first
        // failure.
        return res > 0 && HprtSdk.setPageWidth(width.toString()) > 0
    }


    override fun getBrand(): String {
        return "HPRT"
    }

    override fun getPrintBattery(): Int? {
        return null
    }


    fun feed(): Boolean {
        val res = HprtSdk.feed()
        return res > 0
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        // Values above 3 are capped, so 5 becomes 3; smaller and negative values pass through
        // unchanged.
        mDarkness = if (darkness > 3) {
            3
        } else {
            darkness
        }
        return setPrintDarkness()
    }

    override fun setPrintQuality(quality: Int): Boolean {
        // Quality 0 maps to 5, 1 maps to 3, and any other value maps to 0.
        mQuality =
            when (quality) {
                0 -> 5
                1 -> 3
                else -> 0
            }
        return setPrintQuality()
    }

    @Throws(UnsupportedEncodingException::class)
    private fun setPrintDarkness(): Boolean {
        val res = HprtSdk.setDarkness(mDarkness.toString())
        return res > 0
    }

    @Throws(UnsupportedEncodingException::class)
    private fun setPrintQuality(): Boolean {
        val res = HprtSdk.setQuality(mQuality.toString())
        return res > 0
    }
}
