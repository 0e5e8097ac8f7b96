/*
 * Builds ESC print jobs for a Bluetooth printer and reads its status. init sets up the JxPrinter
 * that the connection, send and status calls share, so it has to come first. realSetupPage starts
 * a new EscCommand with an initialize command. drawBitmap then adds images to it, and print
 * appends a feed and sends the buffered bytes in one write. Calling drawBitmap or print before
 * realSetupPage fails on the uninitialized cmd.
 */
package com.selvitia.dodo.printer.jb

import command.EscCommand

import api.BluetoothApi

import app.printer.JxPrinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.PrinterStatus

class JBEscPrinter : CommonPrinter() {

    /**
     * Rebuilt by each realSetupPage call, so every page starts from an initialize command with
     * nothing before it.
     */
    private lateinit var cmd: EscCommand
    private lateinit var jxPrinter: JxPrinter

    var setDensity = false
    var density = 8
    var setSpeed = false
    var speed = 5

    override fun getBrand(): String {
        return "JiaBo-ESC"
    }

    override fun init(context: Context) {
        jxPrinter = JxPrinter(BluetoothApi.getInstance(context))
    }

    override fun openConnection(mac: String): Boolean {
        return (jxPrinter.getConnectionApi() as BluetoothApi).connect(mac)
    }

    override fun isConnected(): Boolean {
        return jxPrinter.getConnectionApi().isOpen()
    }

    override fun closeConnection(): Boolean {
        return jxPrinter.getConnectionApi().closeConnection()
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun setCutter(cutType: Int, cutCount: Int): Boolean {
        return false
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        var bitmap = bitmap
        try {
            // When reversed, the image is turned half a turn at the same size. The x and y
            // arguments are not passed to addBitmap, so placement comes from the command itself.
            if (isReverse) {
                val matrix = Matrix()
                matrix.setRotate(180f)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            cmd.addBitmap(bitmap, true)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun getPrintBattery(): Int? {
        return null;
    }

    public override fun realSetupPage(): Boolean {
        cmd = EscCommand()
        cmd.addInitialize()
        return true
    }

    public override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    public override fun onFinish(finished: Boolean): Boolean {
        return false
    }

    override fun print(copies: Int): Boolean {
        // Black-label paper advances by one label, and every other paper type advances by one
        // line.
        if (paperType == PAPER_BLACK_LABEL) {
            cmd.addLabelFeed(1)
        } else {
            cmd.addFeedLines(1)
        }
        val data = cmd.getBytes()
        return jxPrinter.sendData(data)
    }

    override fun getPrinterStatus(): PrinterStatus {
            // Request a single status byte from the printer
            val data = byteArrayOf(0x1B, 'h'.code.toByte())
            val recData = ByteArray(1)
            // Emptying the read buffer first means the byte read back answers this query and not
            // an earlier one.
            jxPrinter.getConnectionApi().clearReadBuffer()
            jxPrinter.getConnectionApi().write(data, 0, data.size)
            // A reply that never fills the buffer leaves its zero start value, which the when
            // below maps to idle.
            jxPrinter.getConnectionApi().read(recData, 0, recData.size, 500)
            // With the 500 ms read timeout, this sleep can hold the calling thread for about a
            // second.
            Thread.sleep(500)
            val printerStatus = PrinterStatus()
            // Only the zero and fallback branches set idle, so a busy, no-paper or cover-open
            // reply keeps isIdle false.
            printerStatus.isIdle = false
            when (recData[0]) {
                0.toByte() -> {
                    printerStatus.isIdle = true
                }

                1.toByte() -> {
                    printerStatus.isBusy = true
                }

                2.toByte() -> {
                    printerStatus.isNoPaper = true
                }

                4.toByte(), 6.toByte() -> {
                    printerStatus.isCoverOpened = true
                }

                else -> {
                    printerStatus.isIdle = true
                }
            }
            return printerStatus
        }

}
