package com.selvitia.dodo.printer

import harness.DartSide
import harness.DartSide.Companion.PRINTER
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Type 223 (ESC/POS over the ESC SDK's transport) through dodoPrint/printer; bytes as Latin-1. */
@RunWith(RobolectricTestRunner::class)
class AYEscPrinterTest {
    private lateinit var d: DartSide

    @Before
    fun connect() {
        d = DartSide()
        d.printer(MAC)
        assertEquals(0, code("ptConnect", "address" to MAC, "pairing" to false))
    }

    private fun code(method: String, vararg args: Pair<String, Any>) =
        (d.call(PRINTER, method, mapOf("ptType" to 223, *args)) as Map<*, *>)["code"]

    /** Calls [method]; once the printer got its request, the printer answers [reply]. The code and the request. */
    private fun ask(method: String, reply: ByteArray, vararg args: Pair<String, Any>) =
        (d.call(PRINTER, method, mapOf("ptType" to 223, *args), reply) as Map<*, *>)["code"] to latin(d.received())

    @Test
    fun printsLabelsAndContinuousPaperAndTakesTheEndStatus() {
        assertEquals(0, code("ptSetupPage", "width" to 16, "height" to 2, "paperType" to 0, "compress" to 0))
        assertEquals(0, code("ptDrawBitmap", "x" to 0, "y" to 0, "width" to 16, "height" to 2, "data" to SMALL))
        assertEquals("", latin(d.received()))
        // Label paper: each copy, then the end status; a reply not ending in 0x4B replaces the status.
        assertEquals(0 to "$IMAGE\u001D\u000C$IMAGE\u001D\u000C$END", ask("ptPrintNoResponse", byteArrayOf(0, 4), "count" to 2))
        assertEquals(4, code("ptStatus"))
        // Continuous paper: fed by 96 dots; a reply ending in 0xAA leaves the status, another replaces it.
        assertEquals(0, code("ptSetupPage", "width" to 16, "height" to 2, "paperType" to 1))
        assertEquals(0, code("ptDrawBitmap", "x" to 0, "y" to 0, "width" to 16, "height" to 2, "data" to SMALL))
        assertEquals(0 to "$IMAGE\u001BJ\u0060$END", ask("ptPrintNoResponse", byteArrayOf(0xAA.toByte())))
        assertEquals(4, code("ptStatus"))
        assertEquals(0 to "\u001BJ\u0060$END", ask("ptPrintNoResponse", byteArrayOf(2)))
        assertEquals(5, code("ptStatus"))
    }

    @Test
    fun aNewConnectionStartsAnEmptyPageAndEveryCopyIsTheSame() {
        assertEquals(0, code("ptSetupPage", "width" to 16, "height" to 2, "paperType" to 1))
        assertEquals(0, code("ptDrawBitmap", "x" to 0, "y" to 0, "width" to 16, "height" to 2, "data" to SMALL))
        assertEquals(0, code("ptDisconnect"))
        assertEquals(0, code("ptConnect", "address" to MAC, "pairing" to false))
        assertEquals(0 to "\u001BJ\u0060\u001BJ\u0060$END", ask("ptPrintNoResponse", byteArrayOf(0xAA.toByte()), "count" to 2))
    }

    @Test
    fun setsDarknessInThreeLevels() {
        for (darkness in 0..4) assertEquals(0, code("ptSetDarkness", "value" to darkness))
        assertEquals(listOf(0, 0, 1, 2, 2).joinToString("") { "\u0010\u00FF\u0010\u0000" + it.toChar() }, latin(d.received()))
    }

    @Test
    fun statusComesFromStatusRecordsAndFromAPolledReply() {
        // Two-byte records starting with 0xFF: the last one wins, an odd last byte is dropped.
        d.answer(byteArrayOf(-1, 2, -1, 4, -1))
        assertEquals(4, generateSequence { code("ptStatus") }.take(100).firstOrNull { it == 4 })
        // ptPrintReadResponse polls: the reply to the state request becomes the status.
        assertEquals(6 to "\u0010\u00FF\u0040", ask("ptPrintReadResponse", byteArrayOf(0, 0x10)))
        assertEquals(6, code("ptStatus"))
    }

    @Test
    fun batteryIsTheReplysSecondByte() {
        assertEquals(85 to "\u0010\u00FF\u0050\u00F1", ask("ptBattery", byteArrayOf(0x50, 85)))
    }

    @Test
    fun connectsAndDisconnects() {
        assertEquals(0, code("ptIsConnected"))
        assertEquals(0, code("ptDisconnect"))
        assertEquals(1, code("ptIsConnected"))
        assertEquals(2, code("ptStatus"))
    }

    companion object {
        const val MAC = "00:11:22:33:44:55"
        /** ESC @, enable, ESC a 1 (centre), GS v 0 of 2 x 2 bytes: row 0 dots 0-7 black, row 1 dot 15. */
        const val IMAGE = "\u001B@\u0010\u00FF\u00FE\u0001\u001Ba\u0001\u001Dv0\u0000\u0002\u0000\u0002\u0000\u00FF\u0000\u0000\u0001"
        const val END = "\u0010\u00FF\u00FE\u0045"
        val SMALL: ByteArray = ByteArrayOutputStream().also {
            val image = BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 16) for (y in 0 until 2)
                image.setRGB(x, y, if (y == 0 && x < 8 || y == 1 && x == 15) 0 else 0xFFFFFF)
            ImageIO.write(image, "png", it)
        }.toByteArray()

        fun latin(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1)
    }
}
