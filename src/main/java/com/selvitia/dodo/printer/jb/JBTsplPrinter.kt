/*
 * Turns bitmaps into TSPL label jobs and sends them over the Bluetooth connection that JxPrinter
 * wraps. init must run first to create jxPrinter. realSetupPage must run before drawBitmap,
 * because it builds the TsplCommand that drawBitmap uses; a draw before any setup throws, and
 * drawBitmap catches that and returns false. Each drawBitmap appends command bytes to byteData,
 * and print appends the print-count commands, joins everything into one array, empties byteData
 * and sends it. Speed and density from the setters are held as pending values and applied only at
 * the next page setup.
 */
package com.selvitia.dodo.printer.jb

import tspl.TsplCommand

import api.BluetoothApi

import app.printer.JxPrinter

import image.ImageCompressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.JancsinnOrder
import com.selvitia.dodo.utils.PrinterStatus

/**
 * JiaBo TSPL printer
 */
class JBTsplPrinter : CommonPrinter() {
    /**
     * Created by init; every connection, status and send call goes through it.
     */
    private lateinit var jxPrinter: JxPrinter
    private lateinit var cmd: TsplCommand

    /**
     * One-shot flags: a setter raises them, and realSetupPage sends the stored value and lowers
     * them, so only the next page setup carries the new speed or density.
     */
    var setDensity = false
    var setSpeed = false

    var density = 8

    var speed = 5

    /**
     * Command fragments waiting for print; they build up across drawBitmap calls and are emptied
     * only in print.
     */
    @Volatile
    var byteData: ArrayList<ByteArray> = ArrayList()

    override fun init(context: Context) {
        jxPrinter = JxPrinter(BluetoothApi.getInstance(context))
    }

    override fun getBrand(): String = "JiaBo-TSPL"
    /**
     * The cast relies on the connection API given to JxPrinter in init being the BluetoothApi
     * instance.
     */
    override fun openConnection(mac: String): Boolean = (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    override fun closeConnection(): Boolean = (jxPrinter.getConnectionApi().closeConnection())

    override fun isConnected(): Boolean = jxPrinter.getConnectionApi().isConnected()

    override fun realSetupPage(): Boolean {
        // A new TsplCommand is made for every page setup, and drawBitmap then adds to this object.
        cmd = TsplCommand()
        // Integer division, so any remainder of width or height over dpiDot is dropped from
        // the label size.
        cmd.setSize(width/dpiDot, height/dpiDot)
        cmd.reset()
        // Any paperType other than these three adds no gap or black-line command.
        when(paperType){
            PAPER_LABEL ->  cmd.setGap(gapInMM)
            PAPER_CONTINUOUS -> cmd.setGap(0)
            PAPER_BLACK_LABEL -> cmd.setBLine(bLineInMM)
        }

        if (setSpeed) {
            cmd.setSpeed(this.speed)
            setSpeed = false
        }
        if (setDensity) {
            cmd.setDensity(this.density)
            setDensity = false
        }

        return true
    }

    override fun onStart(total: Int, page: Int): Boolean = false
    override fun onFinish(finished: Boolean): Boolean = false
    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        var printBitmap = bitmap
        try {
            if (isReverse) {
                val matrix = Matrix()
                matrix.setRotate(180f)
                printBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )
            }
            // With compress equal to 1, the image goes into cmd and the command buffer is taken
            // afterwards; otherwise the buffer is taken first and the bitmap follows as separate
            // graphic commands from JancsinnOrder, built with imageLimit and binThreshold.
            if (compress == 1) {
                val compressed = ImageCompressor.compress(printBitmap)
                // The width comes from the unrotated bitmap, which is the same because a
                // 180-degree turn keeps the width.
                cmd.image(x, y, compressed, bitmap.width, TsplCommand.Mode.OVERWRITE_COMPRESS, true)
                byteData.add(cmd.getBytes())
            } else {
                byteData.add(cmd.getBytes())
                byteData.addAll(
                    JancsinnOrder.tspl_graphic(
                        x,
                        y,
                        printBitmap,
                        true,
                        imageLimit,
                        binThreshold
                    )
                )
            }
        }catch (e:Exception){
            // A failure here is logged and reported as false.
            e.printStackTrace()
            return false
        }

        return true
    }
    /**
     * For 140000 copies the loop adds two batches of 65535 and leaves 8930 for the final command;
     * a count of zero or less adds no print command, so only the drawn data is sent.
     */
    override fun print(copies: Int): Boolean {
        var copies = copies
        // Split the copy count into batches of at most 65535
        while (copies > 65535) {
            copies -= 65535
            byteData.addAll(
                JancsinnOrder.tspl_print_n(
                    65535
                )
            )
        }
        if (copies > 0) {
            byteData.addAll(
                JancsinnOrder.tspl_print_n(copies)
            )
        }

        // Fragments are concatenated in order, and byteData is emptied before sending, so the next
        // job starts empty even if this send fails.
        var bytes = ByteArray(0)
        for (array in byteData) {
            bytes = JancsinnOrder.byteMerger(
                bytes,
                array
            )
        }
        byteData.clear()

        return jxPrinter.sendData(bytes)
    }

    @Throws(InterruptedException::class)
    override fun getPrinterStatus(): PrinterStatus {
        // Sends a two-byte query and reads one reply byte within 500 ms, then waits a further 500
        // ms; if nothing is read the byte stays 0, which falls to the idle case.
        val data = byteArrayOf(0x1b, 0x68)
        val reply = ByteArray(1)
        jxPrinter.getConnectionApi().clearReadBuffer()
        jxPrinter.getConnectionApi().write(data, 0, data.size)
        jxPrinter.getConnectionApi().read(reply, 0, reply.size, 500)
        Thread.sleep(500)
        val status = PrinterStatus()
        status.isIdle = false
        when (reply[0].toInt()) {
            4, 6  -> {
                status.isCoverOpened = true
            }
            1 -> {
                status.isBusy = true
            }
            2 -> {
                status.isNoPaper = true
            }
            else -> {
                status.isIdle = true
            }
        }
        return status
    }
    /**
     * Only stored here; the value reaches the printer at the next realSetupPage.
     */
    override fun setPrintQuality(speed: Int): Boolean {
        setSpeed = true
        this.speed = speed
        return true
    }
    /**
     * Deferred in the same way as speed, until the next page setup.
     */
    override fun setPrintDarkness(density: Int): Boolean {
        setDensity = true
        this.density = density
        return true
    }
    override fun setCutter(type: Int, number: Int): Boolean = false
    override fun getPrintBattery(): Int? = null
}
