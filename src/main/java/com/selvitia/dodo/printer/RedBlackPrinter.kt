/*
 * Drives a two-colour printer through the shared PrinterManager.JXPrinter over Bluetooth. Speed,
 * darkness and cutter settings are stored first and turned into commands later. Each page's
 * commands build up in byteData from realSetupPage through drawBitmap and go out in one write from
 * print, after any cut, paper-positioning and page-end chunks. The expected order is onStart, then
 * realSetupPage, drawBitmap and print for each page, then onPause. onStart sends a document start,
 * and onPause schedules the document end 1.5 seconds later in a coroutine. The next onStart waits
 * for that coroutine, so the end always arrives before the new start.
 */
package com.selvitia.dodo.printer

import android.content.Context
import android.graphics.Bitmap
import api.BluetoothApi
import app.printer.JxPrinter
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterManager
import com.selvitia.dodo.utils.PrinterStatus
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RedBlackPrinter : CommonPrinter() {
    lateinit var jxPrinter: JxPrinter

    @Volatile
    var byteData = ArrayList<ByteArray>()

    /**
     * Each set flag marks a value that is waiting to be sent; realSetupPage clears the flag once
     * it has queued the command.
     */
    var setSpeed = false
    var speed: Int? = null
    var setDarkness = false
    var density: Int? = null
    /**
     * Job started by the last onPause; onStart joins it before opening a new document.
     */
    private var documentEnd: Job? = null
    override fun init(context: Context) {
        jxPrinter = PrinterManager.JXPrinter
        // Overrides the image limit that drawBitmap passes to the raster encoders.
        imageLimit = 1000
    }

    override fun getBrand(): String {
        return "RedBlack"
    }

    override fun isMulticolor(): Boolean {
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        setDarkness = true
        density = darkness
        return true
    }

    override fun setPrintQuality(speed: Int): Boolean {
        setSpeed = true
        this.speed = speed
        return true
    }

    override fun setCutter(cutType: Int, cutNumber: Int): Boolean {
        this.cutType = cutType
        this.cutNumber = cutNumber
        return true
    }

    override fun openConnection(address: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(address)
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isConnected()
    }

    override fun getPrinterStatus(): PrinterStatus {
        return PrinterStatus()
    }

    override fun realSetupPage(): Boolean {
        // Pending speed and darkness settings are sent once before the next page
        if (setSpeed && speed != null) {
            // For example, after setPrintQuality(3), only the next page setup queues the speed
            // command; later pages do not repeat it until a new value is set.
            byteData.add(JancsinnOrder.double_color_set_speed(speed!!))
            setSpeed = false
        }
        if (setDarkness && density != null) {
            byteData.add(JancsinnOrder.double_color_set_darkness(density!!))
            setDarkness = false
        }
        byteData.add(JancsinnOrder.double_color_page_start())
        return true
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        // colorType 0 uses the single-colour encoder; any other value uses the two-colour encoder,
        // which also takes redThreshold. The last argument is true only when compress is 2.
        val byteList = if (colorType == 0) {
            JancsinnOrder.double_color_single_raster_image_gzip(
                bitmap, binThreshold, imageLimit, compress == 2
            )
        } else {
            JancsinnOrder.double_color_raster_image_gzip(
                bitmap, binThreshold, redThreshold, imageLimit, compress == 2
            )
        }
        byteData.addAll(byteList)
        return true
    }

    override fun onStart(totalPage: Int, printPage: Int): Boolean {
        this.totalPage = totalPage
        this.printPage = printPage
        // A document end still pending from the last pause goes out first.
        runBlocking { documentEnd?.join() }
        return jxPrinter.sendData(JancsinnOrder.double_color_document_start())
    }

    override fun onFinish(isLastPage: Boolean): Boolean {
        return true
    }

    override fun onPause(): Boolean {
        // End the document after a short delay
        documentEnd = MainScope().launch {
            withContext(Dispatchers.IO) {
                delay(1500L)
                jxPrinter.sendData(JancsinnOrder.double_color_document_end())
            }
        }
        return true
    }

    override fun print(printNumber: Int): Boolean {
        // printPage counts pages since onStart. With CUT_TYPE_BATCH and totalPage 5, only page 5
        // gets a cut. With CUT_TYPE_CUTTER, cutNumber 2 and totalPage 5, pages 2, 4 and 5 get a
        // cut. Other cut types neither cut nor advance printPage. In the cutter case cutNumber
        // must be nonzero, because the modulo throws ArithmeticException on 0.
        when (cutType) {
            CUT_TYPE_BATCH -> {
                printPage += 1
                if (printPage >= totalPage) {
                    byteData.add(JancsinnOrder.double_color_cut())
                }
            }
            CUT_TYPE_CUTTER -> {
                printPage += 1
                if (printPage in 1 until totalPage) {
                    if (printPage % cutNumber == 0) {
                        byteData.add(JancsinnOrder.double_color_cut())
                    }
                } else if (printPage >= totalPage) {
                    byteData.add(JancsinnOrder.double_color_cut())
                }
            }
        }

        // Label paper ends with find_label and black-label paper with find_BLine; other paper
        // types get no positioning chunk.
        if (paperType == PAPER_LABEL) {
            byteData.add(JancsinnOrder.double_color_find_label())
        } else if (paperType == PAPER_BLACK_LABEL) {
            byteData.add(JancsinnOrder.double_color_find_BLine())
        }
        // The page end is always the last chunk queued before the send.
        byteData.add(JancsinnOrder.double_color_page_end())

        val allCmd = concatByteArray(byteData)

        jxPrinter.sendData(allCmd)
        byteData.clear()
        return true
    }

    /**
     * The chunk sizes are summed first so the buffer is allocated once, at exactly that length.
     * The chunks are then copied in list order, and an empty list gives an empty array.
     */
    private fun concatByteArray(chunks: ArrayList<ByteArray>): ByteArray {
        var length = 0
        for (chunk in chunks) {
            length += chunk.size
        }

        val buffer = ByteBuffer.allocate(length)
        for (chunk in chunks) {
            buffer.put(chunk)
        }
        return buffer.array()
    }
}
