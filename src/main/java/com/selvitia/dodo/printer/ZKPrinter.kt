/*
 * Prints through the CPCL SDK. `zk_cpcl_BluetoothPrinter` builds the page from `pageSetup` and
 * `drawGraphic`, and `print` turns it into bytes with a paper mode and copy count, then clears it.
 * The bytes are written to the `BluetoothSocket` singleton, passed through `zipCode` first when
 * compress is 2. `init` must run before any other call, because `socket` and `order` are lateinit.
 * Cutter, darkness, quality and `onStart` calls return false and change nothing.
 */
package com.selvitia.dodo.printer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.selvitia.dodo.printer.zkSDk.BluetoothSocket
import com.selvitia.dodo.printer.zkSDk.zk_cpcl_BluetoothPrinter
import com.selvitia.dodo.utils.PrinterStatus

class ZKPrinter : CommonPrinter() {
    /**
     * Holds the result of the last `openConnection`, or false after `closeConnection`; the socket
     * itself is never queried.
     */
    private var connected = false
    private lateinit var socket: BluetoothSocket
    private lateinit var order: zk_cpcl_BluetoothPrinter

    override fun closeConnection(): Boolean {
        // A failed disconnect is only logged: the state still becomes disconnected and the method
        // returns true.
        try {
            socket.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        connected = false
        return true
    }

    override fun drawBitmap(x: Int, y: Int, bitmap: Bitmap): Boolean {
        var image = bitmap
        if (isReverse) {
            val matrix = Matrix()
            matrix.setRotate(180f)
            image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        // An SDK exception is logged and reported as false.
        try {
            order.drawGraphic(x,y, 0,0, image)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun getBrand(): String {
        return "ZhiKe"
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
    }

    override fun init(context: Context) {
        socket = BluetoothSocket.getInstance()
        order = zk_cpcl_BluetoothPrinter(context)
    }

    override fun isConnected(): Boolean {
        return connected
    }

    override fun onStart(total: Int, index: Int): Boolean {
        return false
    }

    override fun openConnection(mac: String): Boolean {
        connected = try{
            socket.ConnectPrinter(mac)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        return connected
    }

    override fun print(count: Int): Boolean {
        // Label paper maps to 1, continuous to 0 and black mark to 2. Unknown types fall back to
        // label.
        val mode = when(paperType) {
            PAPER_LABEL -> 1
            PAPER_CONTINUOUS -> 0
            PAPER_BLACK_LABEL -> 2
            else -> 1
        }

        // Limited to 1024
        val copies = if (count > 1024) 1024 else count

        val bytes = order.printByte(0, mode, copies)
        // Clearing after `printByte` empties the page for the next label, while `bytes` keeps this
        // one.
        order.Clear()
        if (compress == 2) {
            val result = order.zipCode(bytes)
            // The write result is not checked, so `print` reports true whenever no exception
            // escapes.
            socket.Write(result)
        } else {
            socket.Write(bytes)
        }

        return true
    }

    override fun onFinish(isFinish: Boolean): Boolean {
        return false
    }

    override fun setCutter(type: Int, num: Int): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun realSetupPage(): Boolean {
        order.pageSetup(width, height)
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }
}
