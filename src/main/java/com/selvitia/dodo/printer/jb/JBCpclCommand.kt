package com.selvitia.dodo.printer.jb

import android.graphics.Bitmap

/**
 * CPCL label built as text for JBPrinter: "! 0 200 200 height qty", PAGE-WIDTH, the justification,
 * EG graphics in hex and PRINT, each line ending CR LF.
 */
class JBCpclCommand {

    enum class ALIGNMENT(val command: String) {
        LEFT("LEFT"), CENTER("CENTER"), RIGHT("RIGHT")
    }

    private val buffer = StringBuilder()

    fun clrCommand() {
        buffer.setLength(0)
    }

    /** Label header at 200 dpi both ways, no offset: height in dots and quantity. */
    fun addInitializePrinter(height: Int, qty: Int) {
        buffer.append("! 0 200 200 ").append(height).append(' ').append(qty).append("\r\n")
    }

    fun addPagewidth(width: Int) {
        buffer.append("PAGE-WIDTH ").append(width).append("\r\n")
    }

    fun addJustification(alignment: ALIGNMENT) {
        buffer.append(alignment.command).append("\r\n")
    }

    /**
     * EG graphic at (x, y), width dots wide: the bitmap's columns beyond it are cut, and those it
     * lacks stay white. Dark pixels (luminance below 128, alpha at least 128) print.
     */
    fun addEGraphics(x: Int, y: Int, width: Int, bitmap: Bitmap) {
        val h = bitmap.height
        val w = minOf(width, bitmap.width)
        val rowBytes = (width + 7) / 8
        val pixels = IntArray(bitmap.width * h)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, h)
        buffer.append("EG ").append(rowBytes).append(' ').append(h).append(' ')
            .append(x).append(' ').append(y).append(' ')
        for (row in 0 until h) {
            for (b in 0 until rowBytes) {
                var value = 0
                for (bit in 0 until 8) {
                    val col = b * 8 + bit
                    if (col >= w) break
                    val p = pixels[row * bitmap.width + col]
                    val luma = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                    if ((p ushr 24) >= 128 && luma < 128) value = value or (0x80 shr bit)
                }
                buffer.append(String.format("%02X", value))
            }
        }
        buffer.append("\r\n")
    }

    fun addPrint() {
        buffer.append("PRINT\r\n")
    }

    fun getCommand(): String = buffer.toString()
}
