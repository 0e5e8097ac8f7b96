/*
 * Drives the maker-SDK printer types 102 to 105 through the harness and compares what the fake
 * printer received, read as Latin-1 text so commands and raw image bytes compare as one string. A
 * fresh harness per test keeps state apart. connect registers a named printer; label runs setup,
 * draw and print in that order and returns the bytes received; disconnect checks that
 * ptIsConnected then reports 1. The expected image bytes come from the PNGs the companion builds.
 */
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
import java.util.zip.Inflater
import javax.imageio.ImageIO

/** Types 102 HPRT, 103 ZK, 104 JingChen, 105 FST through dodoPrint/printer; the printer's bytes as Latin-1. */
@RunWith(RobolectricTestRunner::class)
class MakerSdkPrintersTest {
    private lateinit var d: DartSide

    @Before
    fun start() {
        d = DartSide()
    }

    private fun code(type: Int, method: String, vararg args: Pair<String, Any>) =
        (d.call(PRINTER, method, mapOf("ptType" to type, *args)) as Map<*, *>)["code"]

    private fun connect(type: Int, name: String = "Printer") {
        d.printer(MAC, name)
        assertEquals(0, code(type, "ptConnect", "address" to MAC, "pairing" to false))
    }

    /** Sets the page up, draws [png], prints: what the printer received. */
    private fun label(
        type: Int, paper: Int, vararg page: Pair<String, Any>,
        png: ByteArray = SMALL, w: Int = 16, h: Int = 2, count: Int = 1, printed: Int = 0, xy: Pair<Int, Int> = 0 to 0
    ): String {
        // Extra page options pass through as given, so a test can add compress or reverse.
        assertEquals(0, code(type, "ptSetupPage", "width" to w, "height" to h, "paperType" to paper, *page))
        assertEquals(0, code(type, "ptDrawBitmap", "x" to xy.first, "y" to xy.second, "width" to w, "height" to h, "data" to png))
        // printed is the code expected from the print call: 0 unless a queued status reply marks a
        // failure.
        assertEquals(printed, code(type, "ptPrintNoResponse", "count" to count))
        return latin(d.received())
    }

    private fun disconnect(type: Int) {
        assertEquals(0, code(type, "ptDisconnect"))
        assertEquals(1, code(type, "ptIsConnected"))
    }

    @Test
    fun hprtPrintsCpclLabelsAndReadsTheStatusByte() {
        // An address the harness has no printer for fails with 1.
        assertEquals(1, code(102, "ptConnect", "address" to "bad", "pairing" to false))
        connect(102)
        assertEquals(0, code(102, "ptIsConnected"))
        // Paper 0 adds FORM; the CG line holds SMALL's rows FF 00 / 00 01.
        assertEquals("! 0 200 200 2 1\r\nPAGE-WIDTH 16\r\n$CG\r\nFORM\r\nPRINT\r\n", label(102, 0))
        assertEquals(0, code(102, "ptSetDarkness", "value" to 9))
        assertEquals(0, code(102, "ptSetQuality", "value" to 1))
        // Darkness 9 goes out as CONTRAST 3 and quality 1 as SPEED 3; paper 1 drops FORM and the
        // image sits at 8, 3.
        assertEquals("! 0 200 200 2 1\r\nPAGE-WIDTH 16\r\nCONTRAST 3\r\nSPEED 3\r\n$AT83\r\nPRINT\r\n", label(102, 1, xy = 8 to 3))
        // Each queued reply byte maps to a status code, and each status call sends ESC v: 2 gives
        // 4, 6 gives 5, 1 gives 7.
        for ((reply, status) in listOf(2 to 4, 6 to 5, 1 to 7)) {
            d.answer(byteArrayOf(reply.toByte()))
            assertEquals(status, code(102, "ptStatus"))
            assertEquals("\u001Bv", latin(d.received()))
        }
        // With no reply queued the status is 1, and after disconnect it is 2.
        assertEquals(1, code(102, "ptStatus"))
        disconnect(102)
        assertEquals(2, code(102, "ptStatus"))
    }

    @Test
    fun zkSendsCpclRawOrCompressedAndClearsEachLabel() {
        connect(103)
        // A count of 5000 appears as 1024 copies; paper 0 adds GAP-SENSE.
        assertEquals(
            "! 0 200 200 2 1024\r\nPAGE-WIDTH 16\r\nGAP-SENSE\r\n$CG\r\nFORM\r\nPRINT\r\n",
            label(103, 0, "compress" to 0, count = 5000)
        )
        assertEquals("! 0 200 200 2 1\r\nPAGE-WIDTH 16\r\n$AT83\r\nPRINT\r\n", label(103, 1, "compress" to 0, xy = 8 to 3))
        // compress 2 wraps the whole CPCL text as ESC z, a four-byte length and a zlib stream.
        val zipped = label(103, 2, "compress" to 2)
        assertEquals("\u001Bz", zipped.substring(0, 2))
        // The fold reads the four length characters high byte first; the length counts the bytes
        // after the six-byte header.
        assertEquals(zipped.length - 6, zipped.substring(2, 6).fold(0) { n, c -> n shl 8 or c.code })
        // Inflater without nowrap expects the zlib header; 200 bytes hold the short label text.
        val inflater = Inflater().apply { setInput(zipped.substring(6).toByteArray(Charsets.ISO_8859_1)) }
        val out = ByteArray(200)
        assertEquals(
            "! 0 200 200 2 1\r\nPAGE-WIDTH 16\r\nBAR-SENSE\r\n$CG\r\nFORM\r\nPRINT\r\n",
            String(out, 0, inflater.inflate(out), Charsets.ISO_8859_1)
        )
        disconnect(103)
    }

    @Test
    fun jingChenSendsTsplAndTakesThePrintResultFromTheStatusReply() {
        connect(104)
        assertEquals(0, code(104, "ptSetDarkness", "value" to 2))
        assertEquals(0, code(104, "ptSetQuality", "value" to 0))
        assertEquals(0, code(104, "ptSetQuality", "value" to 7))
        // Darkness 2 goes out as DENSITY 3, quality 0 as SPEED 5 and quality 7 as SPEED 1.
        assertEquals("DENSITY 3\r\nSPEED 5\r\nSPEED 1\r\n", latin(d.received()))
        // Queued before print, status byte 0 is the reply to the trailing ESC ! ?, and the print
        // returns 0.
        d.answer(byteArrayOf(0))
        // TSPL flips the bits, so SMALL's FF 00 / 00 01 arrive as 00 FF / FF FE; PRINT 1,3 carries
        // the count of 3.
        assertEquals(
            "GAP 2 mm,0 mm\r\nDIRECTION 0\r\nCLS\r\n" +
                "BITMAP 8,3,2,2,0,\u0000\u00FF\u00FF\u00FE\r\nPRINT 1,3\r\n\u001B!?",
            label(104, 0, count = 3, xy = 8 to 3).substringAfter("\r\n")
        )
        // Status 4 makes the print return 1; paper 2 with reverse gives BLINE and DIRECTION 1.
        d.answer(byteArrayOf(4))
        assertEquals(
            "BLINE 2 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n",
            label(104, 2, "reverse" to true, printed = 1).substringAfter("\r\n").substringBefore("BITMAP")
        )
        disconnect(104)
    }

    @Test
    fun fstPicksTheLpkDriverByNameAndRefusesUnknownNames() {
        d.printer(OTHER, "XP-58")
        // The name XP-58 fails to connect, and a later print returns 2.
        assertEquals(1, code(105, "ptConnect", "address" to OTHER, "pairing" to false))
        assertEquals(2, code(105, "ptPrintNoResponse"))
        connect(105, "LPK130-A1")
        // ESC @, then GS v 0 with mode 0, 2 bytes wide, 2 rows and SMALL's rows.
        val raster = "\u001B@\u001Dv0\u0000\u0002\u0000\u0002\u0000\u00FF\u0000\u0000\u0001"
        // Paper 0 ends with GS FF; paper 1 sends the raster alone.
        assertEquals("$raster\u001D\u000C", label(105, 0))
        assertEquals(raster, label(105, 1))
        disconnect(105)
    }

    @Test
    fun fstMplCutsWideImagesTo576DotsAndSendsThemInStripes() {
        connect(105, "mpl-ii")
        val sent = label(105, 0, png = png(600, 250, 0 to 0), w = 600, h = 250)
        assertEquals("! 0 200 200 250 1\r\nPAGE-WIDTH 576\r\n", sent.substringBefore("CG"))
        val stripes = Regex("CG (\\d+) (\\d+) 0 (\\d+) ").findAll(sent).map { it.groupValues.drop(1) }.toList()
        // The 576-dot width is 72 bytes a row; the 250 rows go in stripes of 102, 102 and 46
        // placed at y 0, 102 and 204.
        assertEquals(listOf(listOf("72", "102", "0"), listOf("72", "102", "102"), listOf("72", "46", "204")), stripes)
        // Offset 14 is the first image byte after "CG 72 102 0 0 "; 0x80 is the black pixel at 0,
        // 0.
        assertEquals('\u0080', sent[sent.indexOf("CG 72 102 0 0 ") + 14])
        // The last 26 characters are GAP-SENSE, FORM and PRINT for paper 0.
        assertEquals("\r\nGAP-SENSE\r\nFORM\r\nPRINT\r\n", sent.substring(sent.length - 26))
        disconnect(105)
    }

    companion object {
        const val MAC = "00:11:22:33:44:55"
        const val OTHER = "00:11:22:33:44:66"
        /** Row 0: pixels 0-7 black; row 1: pixel 15 black. */
        val SMALL = png(16, 2, 0 to 0, 1 to 0, 2 to 0, 3 to 0, 4 to 0, 5 to 0, 6 to 0, 7 to 0, 15 to 1)
        const val CG = "CG 2 2 0 0 \u00FF\u0000\u0000\u0001"
        const val AT83 = "CG 2 2 8 3 \u00FF\u0000\u0000\u0001"

        /**
         * Built with javax ImageIO rather than an Android Bitmap: white everywhere, then black at
         * each listed (x, y).
         */
        fun png(w: Int, h: Int, vararg black: Pair<Int, Int>): ByteArray {
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, 0xFFFFFF)
            for ((x, y) in black) image.setRGB(x, y, 0)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /**
         * ISO-8859-1 maps each byte 0-255 to one char, so image bytes survive the string
         * comparison.
         */
        fun latin(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1)
    }
}
