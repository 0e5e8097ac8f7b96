/*
 * Drives the Jancsinn-family printer drivers by their type codes through the harness's PRINTER
 * channel and compares the exact bytes the fake printer receives; later tests call JancsinnOrder's
 * raster encoders directly. Small helpers build the method arguments, encode test bitmaps as PNG
 * and assemble the expected byte strings. Every driver test reads d.received() after each step, so
 * each assertion sees only the bytes that step produced. The block helper parses one raster block
 * by its length field and inflates zipped payloads, so assertions on zipped data compare rows, not
 * compressed bytes.
 */
package com.selvitia.dodo.printer

import android.graphics.Bitmap
import android.graphics.Color
import com.selvitia.dodo.utils.JancsinnOrder
import harness.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread

/** Types 1/3/4, 5, 6 (BLE), 7, 8 and unknown codes, 99/112, 111, and the JX encoders. */
@RunWith(RobolectricTestRunner::class)
class JxPrintersTest {
    /**
     * One harness per test object: it registers the fake printer, carries the method calls, queues
     * replies given to answer and hands back the bytes the printer received.
     */
    private val d = DartSide()

    /** Ints, chars and strings (ASCII) and byte arrays, joined. */
    private fun b(vararg v: Any): ByteArray = v.fold(ByteArray(0)) { acc, x ->
        acc + when (x) {
            is Int -> byteArrayOf(x.toByte()); is Char -> byteArrayOf(x.code.toByte())
            is String -> x.toByteArray(); else -> x as ByteArray
        }
    }

    /**
     * Adds ptType to the arguments, passes answer to the harness as the printer's reply, and
     * returns only the result map's "code" entry; the tests treat 0 as success.
     */
    private fun code(type: Int, method: String, vararg args: Pair<String, Any>, answer: ByteArray? = null) =
        (d.call(DartSide.PRINTER, method, mapOf("ptType" to type, *args), answer) as Map<*, *>)["code"]

    /** Jancsinn drivers ask 10 04 08 on connect. */
    private fun connect(type: Int, info: Boolean = true) {
        d.printer(MAC)
        // INFO answers the info query the driver sends on connect; with info false the call gets
        // no reply.
        assertEquals(0, code(type, "ptConnect", "address" to MAC, "pairing" to false, answer = if (info) INFO else null))
        // Drains the connect traffic so the next received() holds only later commands.
        d.received()
    }

    /**
     * Adding more to the default map replaces matching keys, so setup(4, 0, "imageLimit" to 1000)
     * sends a limit of 1000 instead of 2 and keeps width 16 and height 2.
     */
    private fun setup(type: Int, paper: Int, vararg more: Pair<String, Any>) = assertEquals(0, code(type, "ptSetupPage",
        *(mapOf("width" to 16, "height" to 2, "paperType" to paper, "imageLimit" to 2, "compress" to 0) + more).toList().toTypedArray()))

    private fun draw(type: Int, bmp: Bitmap = label(), x: Int = 0, y: Int = 0) {
        // PNG ignores the quality argument, so the driver decodes exactly the pixels set here.
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertEquals(0, code(type, "ptDrawBitmap", "x" to x, "y" to y, "width" to bmp.width, "height" to bmp.height, "data" to png))
    }

    private fun print(type: Int, n: Int = 1) = assertEquals(0, code(type, "ptPrintNoResponse", "count" to n))

    /** 16 x 2: dots 0-3 and 15 of row 0 and dot 0 of row 1 black: rows F0 01 / 80 00. */
    private fun label(w: Int = 16) = bitmap(w, 2) { k, row -> if (row == 0 && (k < 4 || k == 15) || row == 1 && k == 0) Color.BLACK else Color.WHITE }

    /**
     * setPixel takes (column, row), the same order as the colour lambda's (k, row).
     */
    private fun bitmap(w: Int, h: Int, colour: (Int, Int) -> Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        for (row in 0 until h) for (k in 0 until w) setPixel(k, row, colour(k, row))
    }

    /** setParameter: setting [id] with [v] as ASCII. */
    private fun set(id: Int, v: String) = b(0x10, 0x21, id, v.length, 0, v)

    /**
     * The two pairs 16, 0 and 2, 0 are setup's default width and height, low byte first, followed
     * by setting 3 carrying the paper type as given.
     */
    private fun page(paper: Int) = b(0x10, 0x21, 0x0B, 4, 0, 16, 0, 2, 0, 0x10, 0x21, 3, 1, 0, paper)

    /** The raster block at [at] has [head] (mode, width, rows) and, inflated when zipped, [rows]. */
    private fun block(got: ByteArray, at: Int, head: ByteArray, rows: ByteArray) {
        // The payload length is the little-endian pair at at+7 and at+8 and the payload starts at
        // at+9; the five head bytes at at+2 to at+6 are mode, width and row count.
        val data = got.copyOfRange(at + 9, at + 9 + ((got[at + 7].toInt() and 0xff) or (got[at + 8].toInt() and 0xff shl 8)))
        assertArrayEquals(head, got.copyOfRange(at + 2, at + 7))
        // Bit 0 of the mode marks a zlib payload, so modes 1 and 3 are inflated before comparing
        // and modes 0, 2 and 4 are compared raw.
        assertArrayEquals(rows, if (head[0].toInt() and 1 != 0) InflaterInputStream(data.inputStream()).readBytes() else data)
    }

    @Test
    fun jancsinnSendsPageImageWindowRasterRowsAndCopies() {
        connect(1)
        assertEquals(listOf(0, 0), listOf(code(1, "ptSetDarkness", "value" to 12), code(1, "ptSetQuality", "value" to 3)))
        // Darkness goes out as setting 21 and quality as setting 22, each value as ASCII digits.
        assertArrayEquals(b(set(21, "12"), set(22, "3")), d.received())
        setup(3, 0, "reverse" to true)
        draw(3, x = 8, y = 1)
        // In the expected bytes the 0x0C window carries x 8, y 1, width 16 and height 2 as
        // little-endian pairs, setting 0x0A is 1 with reverse on (0 in the tests without it), and
        // the byte before 'P' is the copy count 2.
        print(3, 2)
        // imageLimit 2 bytes: one row of 2 bytes a block, sync mode (02), too short to zip
        assertArrayEquals(b(page(0), 0x10, 0x21, 0x0C, 8, 0, 8, 0, 1, 0, 16, 0, 2, 0,
            0x10, 0x22, 2, 2, 0, 1, 0, 2, 0, 0xF0, 1, 0x10, 0x22, 2, 2, 0, 1, 0, 2, 0, 0x80, 0,
            0x10, 0x21, 0x0A, 1, 0, 1, 0x10, 2, 2, 'P'), d.received())
        // wider than 576: the left 576 dots go out
        setup(4, 0, "imageLimit" to 1000)
        // 580 black dots: the window width becomes 0x240 = 576, and one block of 576 / 8 = 72
        // bytes follows.
        draw(4, bitmap(580, 1) { _, _ -> Color.BLACK })
        print(4)
        val got = d.received()
        // page(0) is 15 bytes and the window command 13, so the raster block begins at offset 28.
        assertArrayEquals(b(page(0), 0x10, 0x21, 0x0C, 8, 0, 0, 0, 0, 0, 0x40, 2, 1, 0), got.copyOf(28))
        block(got, 28, b(3, 72, 0, 1, 0), ByteArray(72) { -1 })  // zipped
    }

    @Test
    fun x35AndM243SetThePaperAndPullItBackOnlyOnTheFirstPrintAfterAPause() {
        connect(5)
        // Each entry unpacks as type, paper, mode and gap; one connection made for type 5 serves
        // types 99 and 112 as well.
        for ((type, paper, mode, gap) in listOf(listOf(5, 1, 0, 96), listOf(99, 2, 1, 0), listOf(112, 0, 5, 0))) {
            // After page(paper) writes the raw paper type, setting 3 goes out again with this
            // entry's mode, followed by setting 4, a two-byte gap, the optional 10 02 00 'B',
            // setting 0x0A and 10 02 01 'P'.
            val tail = { back: Boolean ->
                b(0x10, 0x21, 3, 1, 0, mode, 0x10, 0x21, 4, 1, 0, 0, 0x10, 0x21, 9, 2, 0, gap, 0,
                    if (back) b(0x10, 2, 0, 'B') else ByteArray(0), 0x10, 0x21, 0x0A, 1, 0, 0, 0x10, 2, 1, 'P')
            }
            assertEquals(0, code(type, "ptOnPause"))
            // A pause sends only 10 02 00 'E'.
            assertArrayEquals(b(0x10, 2, 0, 'E'), d.received())
            setup(type, paper); print(type)
            // The first print after the pause includes 10 02 00 'B'; the second, with no pause
            // between, leaves it out.
            assertArrayEquals("type $type", b(page(paper), tail(true)), d.received())
            setup(type, paper); print(type)
            assertArrayEquals("type $type", b(page(paper), tail(false)), d.received())
        }
    }

    @Test
    fun redBlackPagesCarryPendingSettingsCutsAndPaperSearch() {
        connect(7, info = false)
        code(7, "ptSetQuality", "value" to 3); code(7, "ptSetDarkness", "value" to 0)
        // The quality, darkness and cutter settings produce no bytes here; they go out with the
        // first page.
        assertEquals(0, code(7, "ptSetCutter", "cutType" to 2, "cutNumber" to 2))
        // ptOnStart sends 10 02 00 'B' at the start of the job.
        assertEquals(0, code(7, "ptOnStart", "totalPage" to 3, "printPage" to 0))
        assertArrayEquals(b(0x10, 2, 0, 'B'), d.received())
        // dots 0-3 red, dot 8 black; the default thresholds of a two-colour printer are 125
        val red = bitmap(16, 1) { k, _ -> if (k < 4) Color.RED else if (k == 8) Color.BLACK else Color.WHITE }
        setup(7, 0, "colorType" to 1); draw(7, red); print(7)
        // The first page leads with setting 6 carrying quality 3 as two bytes and setting 1
        // carrying darkness, sent as 1 for the value 0; then the black plane in a mode 0 block
        // (dot 8: 00 80), the red plane in a mode 4 block (dots 0-3: F0 00), and 10 0C with the
        // bytes 01 58 02 that m235 also sends for paper 0.
        assertArrayEquals(b(0x10, 0x21, 6, 2, 0, 3, 0, 0x10, 0x21, 1, 1, 0, 1, 0x1D, 0x0C,
            0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0, 0x80, 0x10, 0x22, 4, 2, 0, 1, 0, 2, 0, 0xF0, 0,
            0x10, 0x0C, 1, 0x58, 2, 0, 0, 0x10, 2, 1, 'P'), d.received())
        setup(7, 2); draw(7, red); print(7)  // one colour: red prints black; cut after every 2nd page
        // The settings are not repeated, and paper 2 gets the bytes 03 B4 00 after 10 0C.
        assertArrayEquals(b(0x1D, 0x0C, 0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0xF0, 0x80, 0x1D, 0x56, 0,
            0x10, 0x0C, 3, 0xB4, 0, 0, 0, 0x10, 2, 1, 'P'), d.received())
        // 64 x 16 black with compress 2 and a limit of 1000 bytes fits all 128 bytes in one block.
        setup(7, 1, "compress" to 2, "imageLimit" to 1000); draw(7, bitmap(64, 16) { _, _ -> Color.BLACK }); print(7)
        val got = d.received()
        assertArrayEquals(b(0x1D, 0x0C, 0x10, 0x22), got.copyOf(4))
        // The block starts right after 1D 0C, in mode 1: zipped without the sync bit.
        block(got, 2, b(1, 8, 0, 16, 0), ByteArray(128) { -1 })  // zipped
        // The third page, the last of totalPage 3, also ends with the cut bytes 1D 56 00.
        assertArrayEquals(b(0x1D, 0x56, 0, 0x10, 2, 1, 'P'), got.copyOfRange(got.size - 7, got.size))
        assertEquals(0, code(7, "ptOnPause"))
        assertEquals(0, d.received().size)  // the job ends 1.5 s later, before the next starts
        assertEquals(0, code(7, "ptOnStart", "totalPage" to 1, "printPage" to 0))
        // The next ptOnStart first ends the paused job with 'E', then starts the new one with 'B'.
        assertArrayEquals(b(0x10, 2, 0, 'E', 0x10, 2, 0, 'B'), d.received())
    }

    /** EQ's first page: paper type and pull back on draw, the raster rows on print. */
    private val eqStart = b(0x10, 0x21, 3, 1, 0, 0, 0x10, 2, 0, 'B')
    /**
     * Two single-row blocks in mode 0: the label's rows F0 01 and 80 00.
     */
    private val eqRows = b(0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0xF0, 1, 0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0x80, 0)

    @Test
    fun eqPrintsEachPageWhenTheNextStartsAndEndsTheJobOnPause() {
        val type = 8
        connect(type, info = false)
        // quality 0..2 go out reversed, other values as they are
        assertEquals(List(5) { 0 }, (0..3).map { code(type, "ptSetQuality", "value" to it) } + code(type, "ptSetDarkness", "value" to 9))
        assertArrayEquals(b(set(22, "2"), set(22, "1"), set(22, "0"), set(22, "3"), set(21, "9")), d.received())
        setup(type, 0)
        draw(type)
        // Drawing the first page sends its paper setting and 10 02 00 'B' at once; print then
        // sends only the rows.
        assertArrayEquals(eqStart, d.received())
        print(type)
        assertArrayEquals(eqRows, d.received())
        setup(type, 0, "compress" to 2, "imageLimit" to 1000)
        draw(type, bitmap(64, 16) { _, _ -> Color.BLACK })  // prints the page before
        // Drawing the second page first ends the one before with its paper setting and 10 02 01
        // 'P', then sends the new page's paper setting, this time without 'B'.
        assertArrayEquals(b(0x10, 0x21, 3, 1, 0, 0, 0x10, 2, 1, 'P', 0x10, 0x21, 3, 1, 0, 0), d.received())
        print(type)
        val got = d.received()
        // This page's zipped block is the only thing print sent, so it starts at offset 0.
        block(got, 0, b(1, 8, 0, 16, 0), ByteArray(128) { -1 })
        assertEquals(0, code(type, "ptOnPause"))
        // The pause ends the pending page and then the job with 10 02 00 'E'.
        assertArrayEquals(b(0x10, 0x21, 3, 1, 0, 0, 0x10, 2, 1, 'P', 0x10, 2, 0, 'E'), d.received())
        // tattoo paper prints and ends each page in print
        setup(type, 3); draw(type); print(type)
        assertArrayEquals(b(0x10, 0x21, 3, 1, 0, 3, 0x10, 2, 0, 'B', 0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0xF0, 1,
            0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0x80, 0, 0x10, 0x21, 3, 1, 0, 3, 0x10, 2, 1, 'P', 0x10, 2, 0, 'E'), d.received())
    }

    @Test
    fun unknownTypeCodePrintsAsEq() {
        connect(77, info = false)
        setup(77, 0); draw(77); print(77)
        assertArrayEquals(b(eqStart, eqRows), d.received())
    }

    @Test
    fun m235CutsToTheHeadWidthAndPositionsThePaperByType() {
        connect(111, info = false)
        setup(111, 0)
        // two answers, 400 ms apart: the position reply, then the width (384) when asked
        thread { for (r in listOf(b(0x10, 0x0C, 0), INFO)) { Thread.sleep(400); d.answer(r) } }
        draw(111, label(576))
        val got = d.received()
        // The draw sends 10 0C 00 00 00 3C 00 and then the info query 10 04 08, whose INFO reply
        // gives the 384-dot width.
        assertArrayEquals(b(0x10, 0x0C, 0, 0, 0, 60, 0, 0x10, 4, 8), got.copyOf(10))
        // 384 dots are 48 bytes a row: row 0 is F0 01 plus 46 zero bytes, row 1 is 80 plus 47, so
        // the dots past 384 are dropped.
        block(got, 10, b(1, 48, 0, 2, 0), b(0xF0, 1, ByteArray(46), 0x80, ByteArray(47)))  // cut to the 384 dots the printer has
        // Each paper type gives its own three bytes after 10 0C, sent by the print that follows
        // setup.
        for ((paper, position) in listOf(0 to b(1, 0x58, 2), 1 to b(0, 0xB4, 0), 2 to b(3, 0xB4, 0))) {
            setup(111, paper)
            assertEquals(0, code(111, "ptPrintNoResponse", answer = b(0x10, 0x0C, 0)))
            assertArrayEquals(b(0x10, 0x0C, position, 0, 0), d.received())
        }
    }

    @Test
    fun te40SendsTsplOverBleWithAReversedPageTurnedOnce() {
        // Registers a BLE printer named TE40 for type 6.
        d.blePrinter(MAC, "TE40")
        assertEquals(0, code(6, "ptConnect", "address" to MAC, "pairing" to false))
        code(6, "ptSetDarkness", "value" to 8); code(6, "ptSetQuality", "value" to 4)
        setup(6, 0, "left" to 3, "reverse" to true)
        // Worked: the label rows F0 01 / 80 00 with bits flipped so 0 is black are 0F FE / 7F FF;
        // turning 180 degrees swaps the rows and reverses each row's bits, giving FF FE then 7F
        // F0. The draw's x 5 and y 5 do not appear: BITMAP uses the left offset 3 and y 0.
        draw(6, x = 5, y = 5); print(6, 5)
        // at the left offset, 0 = black, the image turned 180 degrees and the page not, the copies asked
        assertArrayEquals(b("DENSITY 8\r\nSPEED 4\r\nCLS\r\nBITMAP 3,0,2,2,0,", 0xFF, 0xFE, 0x7F, 0xF0,
            "\r\nDIRECTION 0\r\nPRINT 5\r\n"), d.received())
    }

    /** 9 x 3: row 0 green (luminance 150), transparent, blue at dot 8; row 1 white; row 2 green at dot 7. */
    @Test
    fun rasterRowsFollowThresholdTransparencyAndLimit() {
        val bmp = bitmap(9, 3) { k, row ->
            when {
                row == 0 && k == 0 || row == 2 && k == 7 -> Color.GREEN
                row == 0 && k == 1 -> Color.TRANSPARENT
                row == 0 && k == 8 -> Color.BLUE
                else -> Color.WHITE
            }
        }
        // Called with x 0, y 0, the bitmap, both flags off, a limit of 5 bytes and a threshold of
        // 151.
        val blocks = JancsinnOrder.gj_graphic(0, 0, bmp, false, false, 5, 151)
        // 9 dots need 2 bytes a row, so rows 0 and 1 (4 bytes) fit the 5-byte limit and row 2 goes
        // alone; green at 150 is below 151 and prints, so row 0 is 80 80 with the transparent dot
        // white, and row 2's dot 7 gives 01 00.
        assertArrayEquals(b(0x10, 0x21, 0x0C, 8, 0, 0, 0, 0, 0, 9, 0, 3, 0, 0x10, 0x22, 0, 2, 0, 2, 0, 4, 0, 0x80, 0x80, 0, 0,
            0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 1, 0), blocks.reduce { a, x -> a + x })
        // at the threshold a dot is white; a limit below one row still sends a row a block
        val plain = JancsinnOrder.eq_graphic(bmp, 150, 1, false)
        // At threshold 150 green is white, so the first row holds only the blue dot: 00 80.
        assertEquals(3, plain.size)
        assertArrayEquals(b(0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0, 0x80), plain[0])
    }

    @Test
    fun blocksAreZippedOnlyWhenThatSavesFivePercent() {
        val black = bitmap(64, 16) { _, _ -> Color.BLACK }
        // Element 1 is the raster block that follows the window command in element 0.
        val synced = JancsinnOrder.gj_graphic(0, 0, black, true, true, 1000, 128)[1]
        block(synced, 0, b(3, 8, 0, 16, 0), ByteArray(128) { -1 })  // zipped and sync
        val random = java.util.Random(1)
        // Random(1) makes the noise repeatable; random dots do not shrink enough, so the single
        // block stays mode 0 with its full 128-byte length.
        val noise = JancsinnOrder.eq_graphic_gzip(bitmap(64, 16) { _, _ -> if (random.nextBoolean()) Color.BLACK else Color.WHITE }, 128, 1000, false)
        assertArrayEquals(b(0x10, 0x22, 0, 8, 0, 16, 0, 128, 0), noise[0].copyOf(9))
    }

    @Test
    fun ditherSpreadsGreyWhereTheThresholdCutsIt() {
        val green = bitmap(8, 8) { _, _ -> Color.GREEN }
        // Counts the set bits of the first block's data, skipping its 9 header bytes.
        val bits = { dither: Boolean -> JancsinnOrder.eq_graphic(green, 200, 1000, dither)[0].drop(9).sumOf { Integer.bitCount(it.toInt() and 0xff) } }
        // Without dither green (luminance 150) is under 200 everywhere, so all 64 dots print.
        assertEquals(64, bits(false))
        assertTrue(bits(true) in 20..32)  // about (255 - 150) / 255 of the dots
    }

    /** Red: red above redThreshold, green and blue below (orange is not); one colour prints it black. */
    @Test
    fun twoColourSplitsRedFromBlackAndSettingsKeepTheirRange() {
        // Dot 4 is R 150 with G and B 10; dot 5 is R 255, G 128, B 0.
        val bmp = bitmap(16, 1) { k, _ ->
            when (k) { in 0..3 -> Color.RED; 4 -> 0xFF960A0A.toInt(); 5 -> 0xFFFF8000.toInt(); 8 -> Color.BLACK; else -> Color.WHITE }
        }
        // With both thresholds at 125 the black plane holds only dot 8 (00 80) and the red plane
        // dots 0-4 (F8 00); orange, with green 128 above 125, lands in neither.
        assertArrayEquals(b(0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0, 0x80, 0x10, 0x22, 4, 2, 0, 1, 0, 2, 0, 0xF8, 0),
            JancsinnOrder.double_color_raster_image_gzip(bmp, 125, 125, 1000, false).reduce { a, x -> a + x })
        // The single-plane form merges red and black into F8 80, and orange still stays white.
        assertArrayEquals(b(0x10, 0x22, 0, 2, 0, 1, 0, 2, 0, 0xF8, 0x80),
            JancsinnOrder.double_color_single_raster_image_gzip(bmp, 125, 1000, false)[0])
        // Darkness 300 goes out as FF, while speed 300 goes out whole as 2C 01.
        assertArrayEquals(b(0x10, 0x21, 1, 1, 0, 0xFF, 0x10, 0x21, 6, 2, 0, 0x2C, 1),
            JancsinnOrder.double_color_set_darkness(300) + JancsinnOrder.double_color_set_speed(300))
    }

    companion object {
        const val MAC = "11:22:33:44:55:66"
        /** Info reply: 08, width 384, dpi 203. */
        val INFO = byteArrayOf(8, 0x80.toByte(), 1, 203.toByte(), 0, 0, 0, 0)
    }
}
