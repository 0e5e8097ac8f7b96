/*
 * Checks the label-language drivers (TSPL, CPCL, PPLB, ESC/POS and the AY form) through the
 * harness with one table of type, compress, paper and settings for each expected output. Later
 * tests call JancsinnOrder's encoders directly for threshold, polarity, splitting by a byte limit,
 * compression and command texts. One test swaps a driver's sender by reflection for one that
 * blocks, to check that writers started by onPause and print send each label once and in order.
 * Image bytes are compared as Latin-1 text, one char per byte.
 */
package com.selvitia.dodo.printer

import android.graphics.Bitmap
import android.graphics.Color
import app.printer.JxPrinter
import app.printer2.Compressor
import com.selvitia.dodo.printer.printer.AYPrinter
import com.selvitia.dodo.utils.JancsinnOrder
import harness.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.zip.Deflater
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
class PublicLanguagePrintersTest {
    private fun text(b: ByteArray) = String(b, Charsets.ISO_8859_1)
    /**
     * Each Int is cut to its low byte, so 0xFF fits.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** 12 x 2: dots 0-3 of row 0 and dot 11 of row 1 black; rows F0 00 / 00 10, TSPL/PPLB 0F FF / FF EF. */
    private fun label(): Bitmap = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888).apply {
        // White first, so only the listed dots print.
        eraseColor(Color.WHITE)
        for (k in 0..3) setPixel(k, 0, Color.BLACK)
        setPixel(11, 1, Color.BLACK)
    }

    private fun inflate(data: ByteArray, nowrap: Boolean = false): ByteArray {
        val out = ByteArray(64)
        // 64 bytes hold the small results here; nowrap reads raw deflate with no zlib header.
        return out.copyOf(Inflater(nowrap).apply { setInput(data) }.inflate(out))
    }

    @Test
    fun eachPrinterTypePrintsAPngInItsLanguage() {
        val dart = DartSide()
        dart.printer(ADDRESS)
        val png = ByteArrayOutputStream().also { label().compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        fun call(type: Int, method: String, args: Map<String, Any> = emptyMap()) =
            (dart.call(DartSide.PRINTER, method, args + ("ptType" to type)) as Map<*, *>)["code"]
        assertEquals(0, call(108, "ptConnect", mapOf("address" to ADDRESS, "pairing" to false)))
        val tspl = text(bytes(0x0F, 0xFF, 0xFF, 0xEF))
        // Compressor output over the flipped TSPL rows, the compress 1 payload.
        val cpa = Compressor().compress(bytes(0x0F, 0xFF, 0xFF, 0xEF))
        // Deflater at best compression over the same rows, the compress 2 payload.
        val cpb = Deflater(Deflater.BEST_COMPRESSION).run {
            setInput(bytes(0x0F, 0xFF, 0xFF, 0xEF)); finish(); val o = ByteArray(64); o.copyOf(deflate(o))
        }
        // The AY form compresses the rows unflipped and drops the first two bytes of Compressor's
        // output, its zlib header.
        val ax = Compressor().compress(bytes(0xF0, 0x00, 0x00, 0x10)).let { it.copyOfRange(2, it.size) }
        // type, compress, paperType, calls before the page (settings stay with the type: the first
        // row's paper gap gives the third's black line; "count" is ptPrintNoResponse's), what the printer receives
        val cases = listOf(
            arrayOf(108, 0, 0, mapOf("ptOnStart" to mapOf("totalPage" to 1, "printPage" to 0), "ptSetCutter" to mapOf("cutType" to 1),
                "ptSetPaperGap" to mapOf("gapInMM" to 5, "bLineInMM" to 6), "count" to mapOf("count" to 1)),
                "SIZE 40 mm,30 mm\r\nGAP 5 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,2,0,$tspl\r\nSET CUTTER BATCH\r\nPRINT 1\r\n"),
            arrayOf(108, 1, 1, mapOf("ptSetCutter" to mapOf("cutType" to 2, "cutNumber" to 3)),
                "SIZE 40 mm,30 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,2,3,${cpa.size},${text(cpa)}\r\nSET CUTTER 3\r\nPRINT 2\r\n"),
            arrayOf(108, 2, 2, mapOf("ptSetDarkness" to mapOf("value" to 10), "ptSetQuality" to mapOf("value" to 3), "ptSetCutter" to mapOf("cutType" to 0)),
                "SIZE 40 mm,30 mm\r\nBLINE 6 mm,0 mm\r\nCLS\r\nSPEED 3\r\nDENSITY 10\r\nBITMAP 0,0,2,2,3,${cpb.size},${text(cpb)}\r\nSET CUTTER OFF\r\nPRINT 2\r\n"),
            arrayOf(109, 0, 2, mapOf<String, Map<String, Any>>(),
                "! 0 200 200 240 1\r\nPAGE-WIDTH 320\r\nBAR-SENSE\r\nCG 2 2 0 0 ${text(bytes(0xF0, 0, 0, 0x10))}\r\nFORM\r\nPRINT\r\n"),
            arrayOf(2, 0, 0, mapOf<String, Map<String, Any>>(), text(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xF0, 0, 0, 0x10, 0x1D, 0x0C))),
            arrayOf(107, 0, 1, mapOf<String, Map<String, Any>>(), text(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0xF0, 0, 0, 0x10, 0x1B, 0x4A, 96))),  // continuous: fed 96 dots on pause
            arrayOf(110, 0, 0, mapOf<String, Map<String, Any>>(), text(bytes(0x1B, 0x40, 0x1B, 0x40, 0x1B, 0x33, 8,  // the driver's reset, then the page's
                0x1B, 0x2A, 1, 12, 0, 0x80, 0x80, 0x80, 0x80, 0, 0, 0, 0, 0, 0, 0, 0x40, 0x0A, 0x1B, 0x32, 0x1D, 0x0C))),
            arrayOf(212, 0, 0, mapOf<String, Map<String, Any>>(),
                "SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,2,0,$tspl\r\nPRINT 2\r\n"),
            arrayOf(215, 0, 1, mapOf("count" to mapOf("count" to 70000)),
                "N\r\nq320\r\nQ240,0\r\nGW0,0,2,2,$tspl\r\nP65535\r\nP4465\r\n"),
            arrayOf(216, 0, 2, mapOf("ptSetCutter" to mapOf("cutType" to 2, "cutNumber" to 3),
                "ptSetDarkness" to mapOf("value" to 7), "ptSetQuality" to mapOf("value" to 2)),
                "SIZE 40 mm,30 mm\r\nBLINE 3 mm,0 mm\r\nCLS\r\nSPEED 2\r\nDENSITY 7\r\nBITMAP 0,0,2,2,3,${ax.size},${text(ax)}\r\nSET CUTTER 3\r\nPRINT 2\r\n"),
            // speed and density went out once
            arrayOf(216, 0, 1, mapOf<String, Map<String, Any>>(),
                "SIZE 40 mm,30 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nBITMAP 0,0,2,2,3,${ax.size},${text(ax)}\r\nSET CUTTER 3\r\nPRINT 2\r\n"),
        )
        // Arrays destructure into their first five elements; only type 108 connects, and later
        // types print without their own ptConnect.
        for ((type, compress, paper, extra, expected) in cases) {
            @Suppress("UNCHECKED_CAST") val calls = extra as Map<String, Map<String, Any>>
            // Runs each settings call except "count", which is an argument of print, not a method.
            for ((method, args) in calls - "count") assertEquals(0, call(type as Int, method, args))
            // With dpiDot 8, 320 x 240 dots match SIZE 40 mm,30 mm and PPLB's Q240.
            val page = mapOf("width" to 320, "height" to 240, "paperType" to paper, "compress" to compress, "dpiDot" to 8)
            assertEquals(0, call(type as Int, "ptSetupPage", page))
            assertEquals(0, call(type, "ptDrawBitmap", mapOf("x" to 0, "y" to 0, "width" to 12, "height" to 2, "data" to png)))
            // Count defaults to 2; type 215's 70000 goes out as P65535 and P4465, which sum to
            // 70000.
            assertEquals(0, call(type, "ptPrintNoResponse", calls["count"] ?: mapOf("count" to 2)))
            // Pause and finish codes are not checked, but any bytes they send are in the expected
            // text, such as type 107's 96-dot feed.
            call(type, "ptOnPause")
            call(type, "ptOnFinish", mapOf("isAllPrint" to true))
            // One received() after each case holds all of that case's bytes.
            assertEquals("type $type compress $compress", expected, text(dart.received()))
        }
    }

    /** TSPL (108) and AY (216): the writer onPause starts is still sending when print starts one. */
    @Test
    fun writersStartedByPauseAndPrintSendEachLabelOnce() {
        for (driver in listOf(TSPLPrint().apply { compress = 1 }, AYPrinter())) {
            val sent = CopyOnWriteArrayList<String>()
            val writing = Semaphore(0)
            val held = CountDownLatch(1)
            // setField goes by name, so the drivers must keep fields named jxPrinter and
            // firstPrint.
            ReflectionHelpers.setField(driver, "jxPrinter", object : JxPrinter(null) {
                override fun sendData(data: ByteArray): Boolean {
                    // Each write signals the semaphore and then waits on the latch, so a writer
                    // stays inside its first write until held is counted down.
                    writing.release(); held.await()
                    // Records the text after PRINT, the copy count, as the label's mark.
                    return sent.add(text(data).substringAfter("PRINT ").trim())
                }
            })
            driver.print(1)
            driver.onPause()  // a writer, held in its first write
            for (n in 2..4) driver.print(n)
            // Waits up to 500 ms for a second write to begin; with one writer only one begins, and
            // the result is not checked.
            writing.tryAcquire(2, 500, TimeUnit.MILLISECONDS)  // a second writer would be in its first write
            held.countDown()
            // Waits at most about 3 s for all four labels.
            repeat(300) { if (sent.size < 4) Thread.sleep(10) }
            assertEquals(listOf("1", "2", "3", "4"), sent)
            ReflectionHelpers.setField(driver, "firstPrint", true)  // the writer ends
        }
    }

    @Test
    fun cpclLabelsCarryDarknessAndQuality() {
        val dart = DartSide()
        dart.printer(ADDRESS)
        fun call(method: String, args: Map<String, Any>) =
            (dart.call(DartSide.PRINTER, method, args + ("ptType" to 109)) as Map<*, *>)["code"]
        assertEquals(0, call("ptConnect", mapOf("address" to ADDRESS, "pairing" to false)))
        // Darkness 9 goes out as CONTRAST 3 and quality 0 as SPEED 5.
        assertEquals(0, call("ptSetDarkness", mapOf("value" to 9)))
        assertEquals(0, call("ptSetQuality", mapOf("value" to 0)))
        // Both labels carry CONTRAST and SPEED; with no draw there is no CG, and paper 1 gives no
        // sense line or FORM.
        repeat(2) {  // every label
            assertEquals(0, call("ptSetupPage", mapOf("width" to 320, "height" to 240, "paperType" to 1, "dpiDot" to 8)))
            assertEquals(0, call("ptPrintNoResponse", mapOf("count" to 1)))
            assertEquals("! 0 200 200 240 1\r\nPAGE-WIDTH 320\r\nCONTRAST 3\r\nSPEED 5\r\nPRINT\r\n", text(dart.received()))
        }
    }

    @Test
    fun graphicsThresholdPolarityAndRowBytes() {
        // 10 wide: 2 bytes a row; luminance 99 is black and 100 white at threshold 100; transparent black is white
        val b = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            setPixel(0, 0, Color.rgb(99, 99, 99))
            setPixel(1, 0, Color.rgb(100, 100, 100))
            setPixel(2, 0, Color.TRANSPARENT)
            setPixel(9, 0, Color.BLACK)
        }
        // Called with x 3, y 4, the bitmap, the flag on, a limit of 100 bytes and threshold 100;
        // the raw bits 80 40 (dots 0 and 9) go out flipped as 7F BF for TSPL and PPLB.
        assertEquals("BITMAP 3,4,2,1,0,${text(bytes(0x7F, 0xBF))}\r\n", text(JancsinnOrder.tspl_graphic(3, 4, b, true, 100, 100)[0]))
        assertEquals("GW3,4,2,1,${text(bytes(0x7F, 0xBF))}\r\n", text(JancsinnOrder.pplb_graphic(3, 4, b, true, 100, 100)[0]))
        // CPCL keeps the bits as they are: 1 prints.
        assertEquals("CG 2 1 3 4 ${text(bytes(0x80, 0x40))}\r\n", text(JancsinnOrder.cpcl_graphic(3, 4, b, true, 100, 100)[0]))
    }

    @Test
    fun graphicsSplitByLimitBytes() {
        val b = Bitmap.createBitmap(16, 5, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // 2 bytes a row: a limit of 4 bytes gives commands of 2, 2 and 1 rows placed at their rows
        assertEquals(listOf("BITMAP 1,7,2,2,0,", "BITMAP 1,9,2,2,0,", "BITMAP 1,11,2,1,0,"),
            JancsinnOrder.tspl_graphic(1, 7, b, true, 4, 128).map { text(it).substringBefore(",\u0000") + "," })
        // a limit below one row still sends a row a command
        assertEquals(listOf(1, 1, 1, 1, 1), JancsinnOrder.pplb_graphic(0, 0, b, true, 1, 128).map { text(it).split(",")[3].toInt() })
        // At 2 bytes a row a limit of 5 gives commands of 2, 2 and 1 rows.
        assertEquals(3, JancsinnOrder.cpcl_graphic(0, 0, b, true, 5, 128).size)
        // 16 x 20 in ESC * 1 is 3 bands of 16 bytes: limit 16 gives one band a command, 40 two
        val bands = Bitmap.createBitmap(16, 20, Bitmap.Config.ARGB_8888)
        // Only the number of commands is checked, so the pixel colours do not matter.
        assertEquals(listOf(5, 4), listOf(16, 40).map { JancsinnOrder.esc_bitmap_mode(1, bands, it, 128).size })
        val tall = Bitmap.createBitmap(8, 300, Bitmap.Config.ARGB_8888)
        // Bytes 6 and 7 of each raster command are its row count, low byte first: 300 rows go out
        // as 255 and 45.
        assertEquals(listOf(255, 45), JancsinnOrder.esc_raster_image(tall, 128).map { (it[6].toInt() and 0xff) + it[7] * 256 })
    }

    @Test
    fun compressedFormsInflateToTheirRows() {
        val b = label()
        fun split(cmd: ByteArray): Pair<String, ByteArray> {
            val head = text(cmd).split(",").take(6)
            // The header is the first six comma fields; the data runs from the next char to before
            // the closing \r\n, so commas inside the data do not matter.
            return head.joinToString(",") to cmd.copyOfRange(head.joinToString(",").length + 1, cmd.size - 2)
        }
        val (a, aData) = split(JancsinnOrder.tspl_graphic_CPA(0, 0, b, true, 1000, 128)[0])
        assertEquals("BITMAP 0,0,2,2,3,${aData.size}", a)
        assertEquals(0x28, aData[0].toInt())  // zlib, 1 KB window (Compressor)
        assertArrayEquals(bytes(0x0F, 0xFF, 0xFF, 0xEF), inflate(aData))
        val (_, bData) = split(JancsinnOrder.tspl_graphic_CPB(0, 0, b, true, 1000, 128)[0])
        assertEquals(0x78, bData[0].toInt())  // zlib, 32 KB window (Deflater)
        assertArrayEquals(bytes(0x0F, 0xFF, 0xFF, 0xEF), inflate(bData))
        val (_, xData) = split(JancsinnOrder.tspl_graphic_ax(0, 0, b, true, 1000, 128)[0])
        assertArrayEquals(bytes(0xF0, 0, 0, 0x10), inflate(xData, nowrap = true))  // no zlib header, 1 prints
    }

    @Test
    fun commandTexts() {
        // Cut type 0 gives OFF, 1 gives BATCH whatever the number, 2 gives the number, and 2 with
        // number 0 gives OFF.
        assertEquals(listOf("SET CUTTER OFF", "SET CUTTER BATCH", "SET CUTTER 4", "SET CUTTER OFF"),
            listOf(0 to 4, 1 to 0, 2 to 4, 2 to 0).map { text(JancsinnOrder.tspl_CUTTER(it.first, it.second)).trim() })
        // The flag true gives 300 in the header where type 109's labels show 200.
        assertEquals("! 0 300 300 480 1\r\nPAGE-WIDTH 600\r\n", JancsinnOrder.cpcl_pageSetup(600, 480, true).joinToString("") { text(it) })
        // Element 1 of the PPLB setup is the Q line with the height 240.
        assertEquals("Q240,16\r\n", text(JancsinnOrder.pplb_pageSetup(320, 240, false)[1]))
    }

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
