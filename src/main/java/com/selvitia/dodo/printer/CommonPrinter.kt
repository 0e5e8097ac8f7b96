/*
 * Holds the shared page and job settings for printer drivers and the status polling they share.
 * setupPage stores every page field first and then calls the subclass's realSetupPage, so the
 * subclass reads the new values when it builds its setup commands. setPaperGap only stores the gap
 * and black-line sizes, so it has to run before setupPage for them to be used. readPrintResult
 * polls getPrinterStatus through printStatusResult, which turns the status flags into
 * PrinterHandler result codes. The companion holds model, paper-type, cut-type and driver
 * identifiers.
 */
package com.selvitia.dodo.printer

import app.printer.Logger

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock

import com.selvitia.dodo.channel.PrinterHandler
import com.selvitia.dodo.utils.PrintOffset
import com.selvitia.dodo.utils.PrinterStatus

abstract class CommonPrinter {
    var width = 0
    var height = 0
    /**
     * getBrand runs during base-class construction, before subclass properties exist, so an
     * override must not depend on them; CpclPrinter returns a literal, which gives "PRINTER_CPCL".
     */
    val mTag = "PRINTER_" + getBrand()
    var paperType = PAPER_CONTINUOUS
    /**
     * Both sizes are in millimetres; CpclPrinter turns them into dots by multiplying by dpiDot,
     * for example 2 * 8 = 16.
     */
    var gapInMM = 2
    var bLineInMM = 3
    var isReverse = false
    var offset = PrintOffset(0, 0)
    var mtu: Int? = null
    var imageLimit = 1000
    var compress = 0
    var binThreshold = 180
    var redThreshold = 125
    var colorType = 0
    var fluid = 0
    /**
     * Used as dots per millimetre; CpclPrinter compares it with MM2Dot to pick its page-setup
     * flag.
     */
    var dpiDot = 8
    open fun isMulticolor(): Boolean {
        return false
    }

    var printPage = 0
    var totalPage = 0
    var printTimes: Int = 1
    var cutType = CUT_TYPE_OFF
    var cutNumber = 1
    abstract fun getPrintBattery(): Int?

    abstract fun init(context: Context)
    /**
     * Only stores the two values; a driver reads them in realSetupPage, so a later setupPage call
     * is needed for them to take effect.
     */
    fun setPaperGap(gapInMM: Int, bLineInMM: Int): Boolean {
        this.gapInMM = gapInMM
        this.bLineInMM = bLineInMM
        return true
    }

    /**
     * Every argument overwrites its field before realSetupPage runs, and the return value is
     * whatever the subclass reports; the gap fields are left as they are.
     */
    fun setupPage(
        width: Int,
        height: Int,
        paperType: Int,
        isReverse: Boolean,
        offset: PrintOffset,
        mtu: Int?,
        imageLimit: Int,
        compress: Int,
        binThreshold: Int,
        fluid: Int,
        dpiDot: Int,
        colorType: Int,
        redThreshold: Int
    ): Boolean {
        this.width = width
        this.height = height
        this.paperType = paperType
        this.isReverse = isReverse
        this.offset = offset
        this.mtu = mtu
        this.imageLimit = imageLimit
        this.compress = compress
        this.binThreshold = binThreshold
        this.redThreshold = redThreshold
        this.fluid = fluid
        this.dpiDot = dpiDot;
        this.colorType = colorType
        return realSetupPage()
    }

    abstract fun realSetupPage(): Boolean
    abstract fun setCutter(type: Int, number: Int): Boolean
    abstract fun onStart(total: Int, page: Int): Boolean
    abstract fun onFinish(isAllPrint: Boolean): Boolean

    abstract fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean

    abstract fun setPrintDarkness(darkness: Int): Boolean

    abstract fun setPrintQuality(quality: Int): Boolean

    open fun onPause(): Boolean {
        return true
    }

    /**
     * Does nothing, and since it is not open, subclasses cannot override it.
     */
    fun reset() {}

    abstract fun print(copies: Int): Boolean

    @Throws(InterruptedException::class)
    abstract fun getPrinterStatus(): PrinterStatus?
    abstract fun isConnected(): Boolean
    abstract fun getBrand(): String?
    @Throws(InterruptedException::class)
    abstract fun openConnection(address: String): Boolean
    abstract fun closeConnection(): Boolean

    // Maps the current printer status to a numeric result code
    @get:Throws(InterruptedException::class)
    private val printStatusResult: Int
        get() {
            // A closed connection is reported before the status is read, so getPrinterStatus is
            // only called while connected.
            if (!isConnected()) {
                return PrinterHandler.RESULT_DISCONNECT
            }
            val status = printStatus
            // With no status available, it waits one second and reports success, which ends the
            // polling loop in readPrintResult.
            if (status == null) {
                Thread.sleep(1000)
                return PrinterHandler.RESULT_SUCCESS
            }
            Logger.debug("checkStatus", status.toString())
            // The first matching flag wins: a busy printer with no paper gives RESULT_PRINTING,
            // and an idle printer with low power gives RESULT_SUCCESS because isIdle is checked
            // before isLowPow.
            if (status.isBusy) {
                return PrinterHandler.RESULT_PRINTING
            } else if (status.isOverHeat) {
                return PrinterHandler.RESULT_OVERHEAT
            } else if (status.isCoverOpened) {
                return PrinterHandler.RESULT_COVER_OPEN
            } else if (status.isPrintSuccessNoPaper) {
                return PrinterHandler.RESULT_PRINT_SUCCESS_NO_PAPER
            } else if (status.isNoPaper) {
                return PrinterHandler.RESULT_NO_PAPER
            } else if (status.isUnknownError) {
                return PrinterHandler.RESULT_FAIL
            } else if (status.isIdle) {
                return PrinterHandler.RESULT_SUCCESS
            } else if (status.isLowPow) {
                return PrinterHandler.RESULT_LOW_BATTERY
            }
            return PrinterHandler.RESULT_SUCCESS
        }
    /**
     * Open so that a driver can supply its status another way; by default it just calls
     * getPrinterStatus.
     */
    @get:Throws(InterruptedException::class)
    open val printStatus: PrinterStatus?
        get() = getPrinterStatus()

    // Polls the status until the printer is no longer busy or the timeout has passed
    open fun readPrintResult(timeoutMs: Int): Int {
        // elapsedRealtime is monotonic, so changing the wall clock does not stretch or shorten the
        // timeout.
        val time = SystemClock.elapsedRealtime()
        while (true) {
            val result: Int = printStatusResult
            // Every non-printing code ends the wait at once, errors included, so only
            // RESULT_PRINTING keeps the loop going.
            if (result != PrinterHandler.RESULT_PRINTING) {
                return result
            }
            val span = SystemClock.elapsedRealtime() - time
            // With timeoutMs 1000, it polls about every 200 ms plus the time each status read
            // takes, and returns RESULT_FAIL on the first check after more than 1000 ms; with 0,
            // it still polls once.
            if (span > timeoutMs) {
                return PrinterHandler.RESULT_FAIL
            }
            // An interrupt during the sleep ends the loop with InterruptedException, which is not
            // caught here.
            Thread.sleep(200)
        }
    }

    companion object {
        const val C30 = 3
        const val Unknown = 0
        const val X30 = 1
        const val M20 = 2
        const val X301 = 4
        const val X35 = 5
        const val TE40 = 6
        const val RedBlack = 7
        const val PAPER_LABEL = 0
        const val PAPER_CONTINUOUS = 1
        const val PAPER_BLACK_LABEL = 2
        const val PAPER_TATTOO = 3
        const val CUT_TYPE_OFF = 0
        const val CUT_TYPE_BATCH = 1
        const val CUT_TYPE_CUTTER = 2
        const val EQ = 8
        /**
         * This is a Double, so an Int dpiDot compared with it is widened; the default dpiDot of 8
         * is not greater than 8.0.
         */
        const val MM2Dot = 8.0
        const val SOONMARK = 211
        const val HPRT = 102
        const val M243 = 99
        const val ZK = 103
        const val JQ = 101
        const val JK_4 = 212
        const val CPCL = 109
        const val TSPL = 108
        const val TSPL_WIFI = 214
        const val ZK_ESC = 218
        const val JB_ESC = 219
        const val JB_TSPL = 220
        const val JB_CPCL = 221
        const val PPLB = 215
        const val AX = 216
        const val ESC1 = 107
        const val JB = 106
        const val JC = 104
        const val AY_ESC = 223
        const val FST = 105
        const val ESC2 = 110
        const val ELEPRT_M243 = 112
        const val ELEPRT_M235 = 111
    }
}
