/*
 * Drives two families of Bluetooth label printers through one interface, choosing the LPK or the
 * MPL driver from the device name read in openConnection. The chosen family is kept in isLPK, and
 * page setup, drawing, printing and closing all branch on it, doing nothing while it is null.
 * openConnection must therefore run before the other calls. For MPL devices, page and bitmap
 * widths are clamped to 576 pixels, and bitmaps are sent in horizontal stripes whose positions are
 * given in pixels divided by 8.
 */
package com.selvitia.dodo.printer

import fst.Lpk130Driver
import fst.MplDriver
import app.printer.Logger
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import com.selvitia.dodo.utils.PrinterStatus
import java.util.Locale

class FSTPrinter : CommonPrinter() {

    // null：未识别机型；true：LPK 系列；false：MPL 系列
    private var isLPK: Boolean? = null
    private val mplDriver = MplDriver()

    private val lpk130 = Lpk130Driver(null)

    /**
     * Set only by openConnection and cleared by closeConnection; isConnected reports this flag
     * rather than asking a driver.
     */
    private var isConnected = false


    override fun init(context: Context) {
    }


    /**
     * Closes whichever driver was chosen; a driver exception is printed and swallowed, so the flag
     * is cleared and true is returned in every case.
     */
    override fun closeConnection(): Boolean {
        try {
            when (isLPK) {
                true -> lpk130.close()
                false -> mplDriver.close()
                else -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isConnected = false
        return true
    }

    override fun drawBitmap(
        x: Int,
        y: Int,
        bitmap: Bitmap
    ): Boolean {
        try {
            var targetBitmap = bitmap
            // Reversed output is made by rotating a copy of the bitmap by 180 degrees before
            // either driver sees it.
            if (isReverse){
                val matrix = Matrix()
                matrix.setRotate(180f)
                targetBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            when(isLPK){
                // The LPK driver always receives the bitmap at the origin; neither branch uses the
                // x and y arguments.
                true->lpk130.drawBitmap(0, 0, targetBitmap)
                false->{
                    val maxWidth = 576
                    if(targetBitmap.width>maxWidth){
                        // A wider MPL bitmap is cropped from its left edge, not scaled, so columns
                        // past 576 are dropped.
                        targetBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, maxWidth, targetBitmap.height)
                    }

                    //将整幅图像由上至下分割成若干条纹，逐条发送。
                    val everyStripesHeight= 60*1024/bitmap.width//每条纹最多 60*1024 个像素
                    var i = 0
                    while (i < targetBitmap.height){
                        var readHeight=everyStripesHeight
                        val yCoord=i.toDouble()
                        //这里做好高度的固定，get到的高度段一定不能越过图像的高度。
                        if (i+everyStripesHeight>targetBitmap.height){
                            // Only the last stripe can overrun, and since i is a multiple of the
                            // stripe height, the remainder equals the rows left. For a bitmap 576
                            // wide and 250 high, stripes are 106 rows, so the loop sends 106, 106
                            // and 38 rows.
                            readHeight = targetBitmap.height % everyStripesHeight
                        }
                        val imgBit = Bitmap.createBitmap(
                            targetBitmap,
                            0,
                            i,
                            targetBitmap.width,
                            readHeight
                        )
                        // The stripe's top row is passed divided by 8, giving 0, 13.25 and 26.5 in
                        // the example above.
                        mplDriver.drawBitmap(
                            0.0,
                            yCoord / 8.0,
                            imgBit,
                            false
                        )
                        i += readHeight
                    }
                }
                else->{}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }

    override fun setPrintQuality(quality: Int): Boolean {
        return false
    }

    override fun setPrintDarkness(darkness: Int): Boolean {
        return false
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    override fun setCutter(type: Int, number: Int): Boolean {
        return false
    }

    @SuppressLint("MissingPermission")
    override fun openConnection(mac: String): Boolean {
        // An existing connection is closed first, so the old driver is released before a new one
        // is opened.
        if (isConnected) closeConnection()
        var connected = false
        try {
            // 名字含 LPK / MPL 则分别走对应驱动；其它名字不支持。
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
            val name = device.name
            // When the device reports no name, isLPK keeps whatever value an earlier connection
            // left.
            if (name != null) {
                isLPK = when {
                    name.uppercase(Locale.ROOT).contains("LPK") -> true
                    name.uppercase(Locale.ROOT).contains("MPL") -> false
                    else -> null
                }
            }
            when (isLPK) {
                true -> lpk130.connect(mac)
                false -> mplDriver.connect(mac)
                else -> {
                    Logger.error(mTag, "不支持不能识别名称的富士通机型，name=${device.name}")
                    return false
                }
            }

            // Reached only if the chosen driver's connect returned without throwing; an exception
            // leaves connected false.
            connected = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isConnected = connected
        return isConnected
    }
    override fun onStart(total: Int, page: Int): Boolean {
        return false
    }

    override fun onFinish(isAllPrint: Boolean): Boolean {
        return false
    }

    override fun getPrinterStatus(): PrinterStatus? {
        return null
    }

    override fun print(quantity: Int): Boolean {
        try {
            // paperType：0 → 1；2 → 2；其它 → 0。
            val labelType = when (paperType) {
                PAPER_LABEL -> 1
                PAPER_BLACK_LABEL -> 2
                else -> 0
            }
            when (isLPK) {
                // The LPK driver takes a leading 0 before the label type; neither driver receives
                // the quantity argument.
                true -> lpk130.print(0, labelType)
                false -> mplDriver.print(labelType)
                else ->{}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun realSetupPage(): Boolean {
        try {
            when(isLPK){
                // The LPK driver receives width and height in pixels, unchanged.
                true->lpk130.setupPage(width, height)
                false->{
                    val maxWidth = 576
                    // The clamp writes the shared width field itself, so later reads also see 576;
                    // for example, 640 becomes 576 and is sent as 72.0.
                    if (width>maxWidth){
                        width=maxWidth
                    }
                    mplDriver.setupPage(width/8.0,height/8.0,1)
                }
                else->{}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun getBrand(): String {
        return "FuShiTong"
    }
}
