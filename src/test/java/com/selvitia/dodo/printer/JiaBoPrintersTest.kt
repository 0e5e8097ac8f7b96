/*
 * Prints one fixed 16 x 2 PNG through the dodoPrint/printer channel for several printer types and
 * compares what the printer received, read as Latin-1, with exact command text. Each test connects
 * one type and drains the connect bytes. It then runs page(), which sets up a 16 x 24 page, draws
 * the PNG at 0,0 and prints. Each test except the status one then disconnects and checks that a
 * later print answers 2. The status test sends one-byte replies and checks the code each type
 * derives from them.
 */
package com.selvitia.dodo.printer

import harness.DartSide
import harness.DartSide.Companion.PRINTER
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater
import javax.imageio.ImageIO

/** Types 106, 211, 219, 220 and 221 through dodoPrint/printer, read off what the printer got. */
@RunWith(RobolectricTestRunner::class)
class JiaBoPrintersTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own DartSide and printer.
     */
    private val d = DartSide()
    private val mac = "00:11:22:33:44:55"
    private val iso = Charsets.ISO_8859_1

    // 16 x 2 dots: row 0 black in its left half, row 1 white but its last dot.
    private val png = ByteArrayOutputStream().also {
        val img = BufferedImage(16, 2, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 2)
            // RGB 0 is black and 0xFFFFFF is white.
            img.setRGB(x, y, if (y == 0 && x < 8 || y == 1 && x == 15) 0 else 0xFFFFFF)
        ImageIO.write(img, "png", it)
    }.toByteArray()

    /**
     * The pairs in args come after ptType, and with duplicate keys the later pair wins.
     */
    private fun call(type: Int, method: String, vararg args: Pair<String, Any>) =
        (d.call(PRINTER, method, mapOf("ptType" to type) + args) as Map<*, *>)["code"]

    private fun connect(type: Int) {
        d.printer(mac)
        assertEquals(0, call(type, "ptConnect", "address" to mac))
        // Drains the connect bytes so page() returns only the page's own output.
        d.received()
    }

    /** ptDisconnect, after which a print is answered RESULT_DISCONNECT. */
    private fun disconnect(type: Int) {
        assertEquals(0, call(type, "ptDisconnect"))
        assertEquals(2, call(type, "ptPrintNoResponse"))
    }

    /** One page of 16 x 24 dots (2 x 3 mm) with the PNG at 0,0; what the printer received. */
    private fun page(type: Int, count: Int = 1, vararg setup: Pair<String, Any>): String {
        // The setup pairs come last, so they replace the default width or paperType; the setup
        // code itself is not checked.
        call(type, "ptSetupPage", "width" to 16, "height" to 24, "paperType" to 0, *setup)
        assertEquals(0, call(type, "ptDrawBitmap", "x" to 0, "y" to 0, "width" to 16, "height" to 2, "data" to png))
        assertEquals(0, call(type, "ptPrintNoResponse", "count" to count))
        return String(d.received(), iso)
    }

    @Test
    fun jb106PrintsCpclTextAndDisconnects() {
        connect(106)
        // The CPCL header gives height 24. EG 2 2 means 2 bytes per row and 2 rows, written in hex
        // as FF00 and 0001.
        assertEquals("! 0 200 200 24 1\r\nPAGE-WIDTH 16\r\nLEFT\r\nEG 2 2 0 0 FF000001\r\nPRINT\r\n", page(106))
        // A narrower page cuts the graphic; the new page does not send the last one again.
        assertEquals("! 0 200 200 24 1\r\nPAGE-WIDTH 8\r\nLEFT\r\nEG 1 2 0 0 FF00\r\nPRINT\r\n", page(106, 1, "width" to 8))
        disconnect(106)
    }

    @Test
    fun jbCpcl221EndsLabelsWithFormButNotContinuousPaper() {
        connect(221)
        // CG carries the same four row bytes as raw bytes instead of hex.
        val label = "! 0 200 200 24 1\r\nPAGE-WIDTH 16\r\nCG 2 2 0 0 \u00FF\u0000\u0000\u0001\r\n"
        // Gap labels (paperType 0) end with FORM; continuous paper (paperType 1) does not.
        assertEquals(label + "FORM\r\nPRINT\r\n", page(221))
        assertEquals(label + "PRINT\r\n", page(221, 1, "paperType" to 1))
        disconnect(221)
    }

    @Test
    fun jbEsc219FeedsALineOrALabel() {
        connect(219)
        val image = String(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, -1, 0, 0, 1), iso)
        // paperType 0 ends with ESC d 1, and paperType 2 ends with GS FF.
        assertEquals(image + "\u001Bd\u0001", page(219))
        assertEquals(image + "\u001D\u000C", page(219, 1, "paperType" to 2))
        disconnect(219)
    }

    @Test
    fun jbTspl220CompressedPlainAndSettings() {
        connect(220)
        // Sends 70000 copies with compression on.
        val out = page(220, 70000, "compress" to 1)
        // 16 x 24 dots give 2 mm x 3 mm, which is 8 dots per mm.
        val head = "SIZE 2 mm,3 mm\r\nCLS\r\nGAP 2 mm,0 mm\r\nBITMAP 0,0,2,2,3,"
        assertTrue(out, out.startsWith(head))
        // The length field sits between the last comma of the head and the next comma; that many
        // bytes of deflated data follow it.
        val length = out.substring(head.length).substringBefore(',')
        val rows = ByteArray(8)
        val inflater = Inflater().apply {
            setInput(out.substring(head.length + length.length + 1).take(length.toInt()).toByteArray(iso))
        }
        // Inflating gives 4 bytes, 2 rows of 2 bytes. They are the bitwise inverse of the ESC rows
        // FF 00 00 01, so black is a 0 bit here.
        assertEquals(4, inflater.inflate(rows))
        assertArrayEquals(byteArrayOf(0, -1, -1, -2), rows.copyOf(4))
        // Copies go out in PRINT commands of at most 65535.
        assertTrue(out, out.endsWith("\r\nPRINT 65535\r\nPRINT 4465\r\n"))

        assertEquals(0, call(220, "ptSetDarkness", "value" to 12))
        assertEquals(0, call(220, "ptSetQuality", "value" to 4))
        // paperType 2 gives BLINE instead of GAP, and the stored quality and darkness go out as
        // SPEED and DENSITY.
        assertEquals(
            "SIZE 2 mm,3 mm\r\nCLS\r\nBLINE 3 mm,0 mm\r\nSPEED 4\r\nDENSITY 12\r\n" +
                "BITMAP 0,0,2,2,0,\u0000\u00FF\u00FF\u00FE\r\nPRINT 1\r\n",
            page(220, 1, "compress" to 0, "paperType" to 2)
        )
        // Speed and density go out with one page only; continuous paper has a zero gap.
        assertEquals("SIZE 2 mm,3 mm\r\nCLS\r\nGAP 0 mm,0 mm\r\n", page(220, 0, "paperType" to 1).substringBefore("BITMAP"))
        disconnect(220)
    }

    @Test
    fun soonMark211HoldsPagesUntilPauseAndCuts() {
        connect(211)
        // The cutter setting and page count are set first, so the later pages are held and cut as
        // a batch.
        call(211, "ptSetCutter", "cutType" to 2, "cutNumber" to 2)
        call(211, "ptOnStart", "totalPage" to 3, "printPage" to 0)
        val label = "SIZE 2 mm,3 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,2,0,\u0000\u00FF\u00FF\u00FE\r\n"
        // While pages are held, page() gets nothing back from the printer.
        assertEquals("", page(211))
        assertEquals("", page(211))
        assertEquals(0, call(211, "ptOnPause"))
        // On pause, both held pages go out: the first with the cutter off and the second with SET
        // CUTTER 1.
        assertEquals(
            label + "SET CUTTER OFF\r\nPRINT 1\r\n" + label + "SET CUTTER 1\r\nPRINT 1\r\n",
            String(d.received(), iso)
        )
        // Darkness and speed go out at once.
        assertEquals(0, call(211, "ptSetDarkness", "value" to 9))
        assertEquals(0, call(211, "ptSetQuality", "value" to 3))
        assertEquals("DENSITY 9\r\nSPEED 3\r\n", String(d.received(), iso))
        disconnect(211)
    }

    @Test
    fun jbStatusComesFromTheReplyToEscH() {
        connect(106)
        // Each triple is a type, its one-byte reply to ESC h, and the code expected: 106 reads 2
        // as 4, 219 reads 1 as 7, 220 reads 4 as 5, and 221 reads 6 as 5.
        for ((type, reply, code) in listOf(Triple(106, 2, 4), Triple(219, 1, 7), Triple(220, 4, 5), Triple(221, 6, 5))) {
            val answer = byteArrayOf(reply.toByte())
            assertEquals("type $type", code, (d.call(PRINTER, "ptStatus", mapOf("ptType" to type), answer) as Map<*, *>)["code"])
            // Every type sends the same status query, 1B 68.
            assertArrayEquals(byteArrayOf(0x1B, 0x68), d.received())
        }
        // A byte left over from before the query is dropped, and no reply reads as idle.
        d.answer(byteArrayOf(2))
        assertEquals(0, call(106, "ptStatus"))
    }
}
