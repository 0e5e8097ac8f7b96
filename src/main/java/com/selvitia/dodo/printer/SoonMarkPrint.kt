/*
 * Drives a TSPL label printer through the shared `JxPrinter` by buffering raw command chunks in
 * `byteData` and sending them on a background thread. `drawBitmap` queues the page size, paper gap
 * or black line, CLS and one merged graphic block, and `print` queues the cutter and PRINT
 * commands. The first batch is held until 25 chunks pile up or `onPause` flushes it; after that
 * each `print` flushes unless a writer is still busy. `printing`, `firstPrint` and `byteData` sit
 * in the companion object, so every instance shares them, and `init` must run before any call that
 * reaches `jxPrinter`.
 */
package com.selvitia.dodo.printer

import tspl.TsplHelper
import api.BluetoothApi
import app.printer.JxPrinter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus

class SoonMarkPrint : CommonPrinter() {
    lateinit var jxPrinter: JxPrinter

    /**
     * Sends the chunks in list order on a new thread. `printing` is set before the thread starts
     * and cleared only after the last chunk, so callers hand over a copy of `byteData` rather than
     * the list that keeps growing.
     */
    private fun writeTSPL(commands: ArrayList<ByteArray>) {
        printing = true
        val thread = object : Thread() {
            override fun run() {
                //线程将数据分段发送
                for (bytes in commands) {
                    Thread.sleep(3)
                    jxPrinter.sendData(bytes)
                }
                printing = false
            }
        }
        thread.start()
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    /**
     * Despite the name, nothing is drawn here: each bitmap queues a full page definition plus its
     * graphic, so every image starts a fresh page. With `isReverse` set, the image is first
     * rotated 180° with filtering. The method always returns true.
     */
    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var image = data
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            image = Bitmap.createBitmap(data, 0, 0, data.width, data.height, matrix, true)
        }
        byteData.add(TsplHelper.pageSetup(width / dpiDot, height / dpiDot))
        // Any `paperType` outside these three queues no gap or black-line command.
        when (paperType) {
            PAPER_LABEL -> byteData.add(TsplHelper.gap(gapInMM, 0.0))
            PAPER_CONTINUOUS -> byteData.add(TsplHelper.gap(0.0, 0.0))
            PAPER_BLACK_LABEL -> byteData.add(TsplHelper.bline(bLineInMM, 0.0))
        }
        byteData.add(TsplHelper.cls())

        val orders = ArrayList<ByteArray>()

        // Both branches pass true. Only the encoder differs, and compress 3 selects
        // tspl_graphic_ax.
        if (compress == 3) {
            orders.addAll(
                JancsinnOrder.tspl_graphic_ax(
                    x,
                    y,
                    image,
                    true,
                    imageLimit,
                    binThreshold
                )
            )
        } else {
            orders.addAll(
                JancsinnOrder.tspl_graphic(
                    x,
                    y,
                    image,
                    true,
                    imageLimit,
                    binThreshold
                )
            )
        }
        // The graphic chunks are joined into one entry, so a flush never sends only part of an
        // image.
        var mergedBytes = byteArrayOf()
        for (order in orders) {
            mergedBytes = JancsinnOrder.byteMerger(mergedBytes, order)
        }
        byteData.add(mergedBytes)
        return true
    }

    override fun getBrand(): String {
        return "SoonMark"
    }

    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun onPause(): Boolean {
        if (byteData.size > 0) {
            while (true) {
                if (!printing) break
            }
            val list = ArrayList<ByteArray>(byteData)
            byteData.clear()
            writeTSPL(list)
        }
        firstPrint = true
        return true
    }

    override fun onStart(total: Int, index: Int): Boolean {

        totalPage = total
        printPage = index
        return true
    }

    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    /**
     * Queues one cutter command and then PRINT commands, splitting the count into pieces of at
     * most 0xffff. For example, count 70000 gives PRINT 65535 followed by PRINT 4465.
     */
    override fun print(count: Int): Boolean {
        var remaining = count
        // For several copies, the cut setting is sent with `cutNumber` and `printPage` advances by
        // the full count.
        if (count > 1) {
            byteData.add(JancsinnOrder.tspl_CUTTER(cutType, cutNumber))
            printPage += count
        } else {
            when (cutType) {
                CUT_TYPE_OFF -> byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 0))
                // A batch cut only happens after the last page. For example, with `totalPage` 3
                // and `printPage` starting at 0, pages 1 and 2 get `tspl_CUTTER(0, 0)` and page 3
                // gets the real cut.
                CUT_TYPE_BATCH -> {
                    printPage += 1
                    if (printPage >= totalPage) {
                        byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 0))
                    } else {
                        byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                    }
                }
                // Cuts every `cutNumber` pages and again on the last page. For example, with
                // `cutNumber` 2 and `totalPage` 5, pages 2, 4 and 5 cut. `cutNumber` must be
                // nonzero here, because the modulo throws `ArithmeticException` on zero.
                CUT_TYPE_CUTTER -> {
                    printPage += 1
                    if (printPage in 1 until totalPage) {
                        if (printPage % cutNumber == 0) {
                            byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 1))
                        } else {
                            byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                        }
                    } else {
                        // This branch is reached when `printPage` is below 1 or at least
                        // `totalPage`. Only the second case cuts.
                        if (printPage >= totalPage) {
                            byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 1))
                        } else {
                            byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                        }
                    }
                }
            }
        }

        while (remaining > 0xffff) {
            remaining -= 0xffff
            byteData.add(TsplHelper.printN(0xffff))
        }
        if (remaining > 0) {
            byteData.add(TsplHelper.printN(remaining))
        }
        // Nothing is sent for the first job until 25 entries are queued. If the writer is still
        // running, the entries stay in `byteData` and go out with a later `print` or `onPause`.
        if (!firstPrint || byteData.size >= 25) {
            if (byteData.size > 0) {
                if (!printing) {
                    val list = ArrayList<ByteArray>(byteData)
                    byteData.clear()
                    firstPrint = false
                    writeTSPL(list)
                }
            }
        }
        return true
    }

    override fun onFinish(isFinish: Boolean): Boolean {
        return false
    }

    override fun setCutter(type: Int, num: Int): Boolean {
        cutType = type
        cutNumber = num
        return true
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return jxPrinter.setDarkness(darkness)
    }

    override fun setPrintQuality(quality: Int): Boolean {
        // The quality value goes to the printer as a plain TSPL `SPEED` command string.
        val order = "SPEED $quality"
        return jxPrinter.sendCommand(order)
    }

    override fun realSetupPage(): Boolean {
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    /**
     * Shared by all instances and read by both the caller's thread and the writer thread. Only
     * `printing` is marked volatile.
     */
    companion object {
        @Volatile
        var printing = false
        var firstPrint = true
        var byteData = ArrayList<ByteArray>()
    }
}
