/*
 * Turns page setup, bitmaps and print calls into printer command bytes through JancsinnOrder, and
 * queues them for a background writer that sends them over jxPrinter. Commands gather in byteData
 * until print or onPause merges them into one array, which becomes one job in jobQueue. The writer
 * starts once three jobs are queued, or when onPause flushes. firstPrint decides whether that
 * writer keeps polling or stops when the queue is empty. init must run before any call that uses
 * jxPrinter.
 */
package com.selvitia.dodo.printer.printer

import api.BluetoothApi
import app.printer.JxPrinter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus
import java.util.concurrent.CopyOnWriteArrayList

class AYPrinter: CommonPrinter() {

    /**
     * Set only in init; as a lateinit property it throws if it is read before then.
     */
    lateinit var jxPrinter: JxPrinter
    /**
     * Each setter raises its flag, and drawBitmap clears it after adding the command, so each
     * change is sent once, with the next bitmap.
     */
    var setDensity = false
    var setSpeed = false

    /** 上次打印时间 **/
    @Volatile
    var time = 0L

    /** 是否第一次打印 **/
    @Volatile
    var firstPrint = true

    /** 发送的数据 **/
    @Volatile
    var byteData = ArrayList<ByteArray>()
    /**
     * A CopyOnWriteArrayList, so the writer thread can read and remove jobs while print or onPause
     * adds them from another thread.
     */
    @Volatile
    var jobQueue = CopyOnWriteArrayList<ByteArray>()

    /** 打印浓度、打印速度 **/
    var density = 8
    /**
     * These defaults are never sent unless the matching setter raises its flag.
     */
    var speed = 5

    /**
     * Sends jobQueue front-first, one write per merged job. While firstPrint is false it keeps
     * polling even when the queue is empty; once firstPrint is true and the queue is empty, the
     * thread ends. One writer runs at a time: a writer started while another runs waits for it to
     * end.
     */
    private fun writeTSPLCPA(){
        object: Thread(){
            /**
             * this@AYPrinter locks the printer instance; a plain this would lock the Thread
             * object, and writers would no longer exclude each other.
             */
            override fun run() = synchronized(this@AYPrinter) {
                while (true) {
                    if (jobQueue.isNotEmpty()) {
                        jxPrinter.sendData(jobQueue.first())
                        // The job is removed only after sendData returns, so it stays in the queue
                        // while it is being written.
                        jobQueue.removeAt(0)
                    } else if (firstPrint) {
                        break
                    }
                }
            }
        }.start()
    }

    override fun getBrand(): String {
        return "AXPrinter"
    }

    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    /**
     * Throws ClassCastException if the connection API is not a BluetoothApi.
     */
    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun realSetupPage(): Boolean {
        time = System.currentTimeMillis()

        // Integer division, so a width of 400 with a dpiDot of 8 gives 50.
        byteData.addAll(JancsinnOrder.tspl_pageSetup(width / dpiDot, height / dpiDot))
        // Continuous paper sends a gap of 0; any other paper type adds no gap or black-line
        // command.
        when(paperType){
            PAPER_LABEL -> byteData.add(JancsinnOrder.tspl_GAP(gapInMM))
            PAPER_CONTINUOUS -> byteData.add(JancsinnOrder.tspl_GAP(0))
            PAPER_BLACK_LABEL -> byteData.add(JancsinnOrder.tspl_BLINE(bLineInMM))
        }
        byteData.add(JancsinnOrder.tspl_cls())
        return true
    }

    override fun setCutter(cutType: Int, cutNumber: Int): Boolean {
        this.cutType = cutType
        this.cutNumber = cutNumber
        return true
    }

    override fun setPrintDarkness(density: Int): Boolean {
        this.setDensity = true
        this.density = density
        return true
    }

    override fun setPrintQuality(speed: Int): Boolean {
        this.setSpeed = true
        this.speed = speed
        return true
    }

    override fun print(pages: Int): Boolean {
        // Several copies share one cutter command that uses the stored settings, and printPage
        // advances by the full count.
        if (pages > 1) {
            byteData.add(JancsinnOrder.tspl_CUTTER(this.cutType, this.cutNumber))
            printPage += pages
        } else {
            when (cutType) {
                CUT_TYPE_OFF -> {
                    byteData.add(JancsinnOrder.tspl_CUTTER(this.cutType, 0))
                }
                // With a totalPage of 3 and onStart giving 0, pages 1 and 2 add CUTTER(0,0) and
                // page 3 adds the real cut.
                CUT_TYPE_BATCH -> {
                    printPage++
                    if (printPage >= totalPage) {
                        byteData.add(JancsinnOrder.tspl_CUTTER(this.cutType, 0))
                    } else{
                        byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                    }
                }
                // With a totalPage of 5 and a cutNumber of 2, pages 2 and 4 cut by the modulo rule
                // and page 5 cuts as the last page.
                CUT_TYPE_CUTTER -> {
                    printPage++
                    if (printPage in 1 until totalPage) {
                        if (cutNumber <= 0) {
                            // This keeps the modulo below from dividing by zero.
                            cutNumber = 1
                        }
                        if (printPage % cutNumber == 0) {
                            byteData.add(JancsinnOrder.tspl_CUTTER(this.cutType, 1))
                        } else{
                            byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                        }
                    } else if (printPage >= totalPage) {
                        byteData.add(JancsinnOrder.tspl_CUTTER(this.cutType, 1))
                    } else{
                        byteData.add(JancsinnOrder.tspl_CUTTER(0, 0))
                    }
                }
            }
        }
        var remaining = pages
        // Each print command holds at most 65535 copies, so 70000 becomes 65535 and then 4465; a
        // count of zero or less adds none.
        while (remaining > 65535) {
            byteData.addAll(JancsinnOrder.tspl_print_n(65535))
            remaining -= 65535
        }
        if (remaining > 0) {
            byteData.addAll(JancsinnOrder.tspl_print_n(remaining))
        }
        var merged = byteArrayOf()
        for (command in byteData){
            merged = JancsinnOrder.byteMerger(merged, command)
        }
        // Cleared so that the next page starts with an empty command list.
        byteData.clear()
        jobQueue.add(merged)

        // firstPrint is cleared first so that the new writer keeps polling instead of stopping on
        // a queue that is briefly empty.
        if (firstPrint && jobQueue.size >= 3) {
            firstPrint = false
            writeTSPLCPA()
        }
        time = System.currentTimeMillis()
        return true
    }

    override fun onStart(totalPage: Int, printPage: Int): Boolean {
        this.totalPage = totalPage
        // printPage counts the pages already printed; the cut rules in print build on it.
        this.printPage = printPage
        return true
    }

    override fun onFinish(finished: Boolean): Boolean {
        return false
    }

    override fun onPause(): Boolean {
        if (byteData.size > 0){
            var merged = byteArrayOf()
            for (command in byteData){
                merged = JancsinnOrder.byteMerger(merged, command)
            }
            byteData.clear()
            jobQueue.add(merged)

            // If no writer is polling, one starts, drains the queue and ends. Otherwise setting
            // firstPrint makes the running writer stop once the queue is empty.
            if (firstPrint) {
                writeTSPLCPA()
            }else{
                firstPrint = true
            }
        }else{
            // This covers fewer than three queued jobs, which print never started a writer for.
            if (firstPrint && jobQueue.isNotEmpty()) {
                writeTSPLCPA()
            }
        }
        return true
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun drawBitmap(x: Int, y: Int, data: Bitmap): Boolean {
        var bitmap = data
        if(isReverse){
            val matrix = Matrix()
            matrix.setRotate(180f)
            bitmap = Bitmap.createBitmap(data, 0, 0, data.width, data.height, matrix, true)
        }
        // Speed is added before density, and both come before the graphic they apply to.
        if (setSpeed) {
            byteData.add(JancsinnOrder.tspl_speed(speed))
            setSpeed = false
        }
        if (setDensity) {
            byteData.add(JancsinnOrder.tspl_density(density))
            setDensity = false
        }

        byteData.addAll(JancsinnOrder.tspl_graphic_ax(x, y, bitmap, true, imageLimit, binThreshold))
        return true
    }

}
