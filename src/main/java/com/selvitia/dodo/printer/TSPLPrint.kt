/*
 * Turns each label into one merged TSPL byte array. `print` joins whatever `realSetupPage` and
 * `drawBitmap` queued since the previous `print` with the cutter and PRINT commands, then clears
 * `byteData`. Pending speed and density are recorded by the setters and sent once, at the start of
 * the next graphic. When queuing, `firstPrint` is both the start gate and the stop signal: `print`
 * starts the writer once two jobs wait and clears the flag, and `onPause` sets it again so the
 * writer exits after draining. `init` must run first, since `jxPrinter` is lateinit.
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * With compress 0 each label is written directly in print. Otherwise merged labels queue in
 * jobQueue and a writer thread drains them.
 */
class TSPLPrint : CommonPrinter() {
    /**
     * Millisecond timestamp of the latest `realSetupPage` or `print`.
     */
    @Volatile
    var time: Long = 0
    lateinit var jxPrinter: JxPrinter
    /**
     * The default values, applied only after the matching set flag is raised by `setPrintDarkness`
     * or `setPrintQuality`.
     */
    var density = 8
    var speed = 5
    var setDensity = false
    var setSpeed = false


    /**
     * True while no steady writer runs. While it stays false, a started writer keeps looping even
     * with an empty queue.
     */
    @Volatile
    var firstPrint = true
    @Volatile
    var byteData = ArrayList<ByteArray>()
    @Volatile
    var jobQueue = CopyOnWriteArrayList<ByteArray>()

    // Sends queued jobs from jobQueue until firstPrint is set again. One writer runs at a time: a
    // writer started while another runs waits for it to end.
    private fun writeTSPLCPA() {
        val thread = object : Thread() {
            // Synchronizes on the `TSPLPrint` instance rather than the `Thread`, so writers from
            // repeated calls run one after another. With the queue empty and `firstPrint` false,
            // the loop busy-spins.
            override fun run() = synchronized(this@TSPLPrint) {
                while (true) {
                    if (jobQueue.isNotEmpty()) {
                        // The head is removed only after `sendData` returns.
                        // `CopyOnWriteArrayList` lets `print` append while this thread reads.
                        jxPrinter.sendData(jobQueue.first())
                        jobQueue.removeAt(0)
                        continue
                    }
                    if (firstPrint)
                        break
                }
            }
        }
        thread.start()
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var image = data
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            image = Bitmap.createBitmap(data, 0, 0, data.width, data.height, matrix, true)
        }
        if (setSpeed) {
            byteData.add(JancsinnOrder.tspl_speed(speed))
            setSpeed = false
        }
        if (setDensity) {
            byteData.add(JancsinnOrder.tspl_density(density))
            setDensity = false
        }

        // Compress 1 and 2 choose the CPA and CPB encoders; every other value, 0 included, uses
        // plain `tspl_graphic`.
        when(compress)
        {
            1 -> byteData.addAll(JancsinnOrder.tspl_graphic_CPA(x, y, image, true, imageLimit, binThreshold))
            2 -> byteData.addAll(JancsinnOrder.tspl_graphic_CPB(x, y, image, true, imageLimit, binThreshold))
            else -> byteData.addAll(JancsinnOrder.tspl_graphic(x, y, image, true, imageLimit, binThreshold))
        }
        return true
    }

    override fun getBrand(): String {
        // The brand carries the compress mode, for example "TSPL_2".
        return "TSPL_$compress"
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

    /**
     * With compress 0, `print` has already sent everything, so nothing happens here. Otherwise
     * leftovers become a final job. If no writer was started, one is started now, and since
     * `firstPrint` is still true it exits once the queue is empty. If a writer is running, setting
     * `firstPrint` makes it stop after draining.
     */
    override fun onPause(): Boolean {
        if (compress != 0) {
            if (byteData.size > 0) {
                var merged = byteArrayOf()
                for (command in byteData) {
                    merged = JancsinnOrder.byteMerger(merged, command)
                }
                byteData.clear()
                jobQueue.add(merged)
                if (firstPrint) {
                    writeTSPLCPA()
                } else {
                    firstPrint = true
                }
            } else {
                // This covers a single label: `print` queued it but waits for a second job before
                // starting the writer.
                if (firstPrint && jobQueue.isNotEmpty()) {
                    writeTSPLCPA()
                }
            }
        }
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

    override fun print(count: Int): Boolean {
        var remaining = count
        if (count > 1) {
            byteData.add(JancsinnOrder.tspl_CUTTER(cutType, cutNumber))
            printPage += count
        } else {
            when (cutType) {
                CUT_TYPE_OFF -> byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 0))
                CUT_TYPE_BATCH -> {
                    printPage += 1
                    if (printPage >= totalPage) {
                        byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 0))
                    } else {
                        byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                    }
                }
                CUT_TYPE_CUTTER -> {
                    printPage += 1
                    if (printPage in 1 until totalPage) {
                        // A `cutNumber` of zero or below is treated as 1, so the modulo never
                        // divides by zero and every page in range is cut.
                        if(cutNumber <= 0)
                        {
                            cutNumber = 1
                        }
                        if (printPage % cutNumber == 0) {
                            byteData.add(JancsinnOrder.tspl_CUTTER(cutType, 1))
                        } else {
                            byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                        }
                    } else {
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
            byteData.addAll(JancsinnOrder.tspl_print_n(0xffff))
        }
        if (remaining > 0) {
            byteData.addAll(JancsinnOrder.tspl_print_n(remaining))
        }
        var merged = byteArrayOf()
        for (command in byteData) {
            merged = JancsinnOrder.byteMerger(merged, command)
        }
        byteData.clear()
        if(compress == 0) {
            jxPrinter.sendData(merged)
        }else {
            jobQueue.add(merged)
            // The writer starts only when a second job arrives. For example, label 1 waits, label
            // 2 starts the writer and clears `firstPrint`, and later labels just join the queue.
            if(firstPrint && jobQueue.size >= 2) {
                firstPrint = false
                writeTSPLCPA()
            }
        }
        time = System.currentTimeMillis()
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

    /**
     * Nothing is sent now; the next `drawBitmap` queues the density command once.
     */
    override fun setPrintDarkness(darkness: Int): Boolean {
        setDensity = true
        density = darkness
        return true
    }

    override fun setPrintQuality(quality: Int): Boolean {
        setSpeed = true
        speed = quality
        return true
    }

    /**
     * Opens a label by queuing page size, then the gap or black line for the paper type, then CLS.
     * Other `paperType` values add no gap command.
     */
    override fun realSetupPage(): Boolean {
        time = System.currentTimeMillis()
        byteData.addAll(JancsinnOrder.tspl_pageSetup(width / dpiDot, height / dpiDot))
        when (paperType) {
            PAPER_LABEL -> byteData.add(JancsinnOrder.tspl_GAP(gapInMM))
            PAPER_CONTINUOUS -> byteData.add(JancsinnOrder.tspl_GAP(0))
            PAPER_BLACK_LABEL -> byteData.add(JancsinnOrder.tspl_BLINE(bLineInMM))
        }
        byteData.add(JancsinnOrder.tspl_cls())
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }
}
