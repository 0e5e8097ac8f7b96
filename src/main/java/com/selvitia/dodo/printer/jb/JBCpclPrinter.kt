/*
 * Builds CPCL print jobs for a Bluetooth printer and reads its status. init wraps the Bluetooth
 * connection in a JxPrinter, and every connection, send and status call goes through it, so init
 * must run first. realSetupPage creates the CpclCommand that drawBitmap appends to and print
 * finishes and sends. Each page therefore needs realSetupPage before drawing, or the lateinit cmd
 * throws.
 */
package com.selvitia.dodo.printer.jb

import command.CpclCommand
import api.BluetoothApi

import app.printer.JxPrinter

import imaging.BitmapUtils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.selvitia.dodo.printer.CommonPrinter
import com.selvitia.dodo.utils.PrinterStatus

class JBCpclPrinter : CommonPrinter() {

    /**
     * Replaced on every realSetupPage call, so images from one page never carry into the next.
     */
    private lateinit var cmd: CpclCommand
    private lateinit var jxPrinter: JxPrinter

    override fun getBrand(): String {
        return "JiaBo-CPCL"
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
            // A 180 degree rotation through createBitmap keeps the size: a 384 by 200 image stays
            // 384 by 200, only upside down.
            if (isReverse) {
                val matrix = Matrix()
                matrix.setRotate(180f)
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            val prepared: Bitmap = BitmapUtils.prepare(bitmap)
            cmd.addBitmap(x, y, prepared, false, true)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    public override fun realSetupPage(): Boolean {
        cmd = CpclCommand()
        // Height and width are read from CommonPrinter at setup time, so they must already be set.
        cmd.addInitializePrinter(
            0, height,
            1
        )
        cmd.addPageWidth(width)
        return true
    }

    public override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    public override fun onFinish(finished: Boolean): Boolean {
        return false
    }

    override fun print(copies: Int): Boolean {
        // Any paper type other than continuous gets a form command before the print command.
        if (paperType != PAPER_CONTINUOUS) {
            cmd.addForm()
        }
        cmd.addPrint()
        val data: ByteArray = cmd.getBytes()
        return jxPrinter.sendData(data)
    }

    override fun getPrinterStatus(): PrinterStatus {
            // Request a single status byte from the printer
            val data: ByteArray = byteArrayOf(0x1B, 'h'.code.toByte())
            val recData = ByteArray(1)
            // Clearing first keeps a leftover byte from earlier traffic from being taken as the
            // reply.
            jxPrinter.getConnectionApi().clearReadBuffer()
            jxPrinter.getConnectionApi().write(data, 0, data.size)
            // If the read leaves the buffer untouched, recData keeps its zero start value and the
            // printer reports idle.
            jxPrinter.getConnectionApi().read(recData, 0, recData.size, 500)
            Thread.sleep(500)
            val printerStatus = PrinterStatus()
            // Each branch sets at most one flag, so busy, no-paper and cover-open results keep
            // isIdle false.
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

                // Both 4 and 6 mean cover open, and any unlisted value falls to idle.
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
