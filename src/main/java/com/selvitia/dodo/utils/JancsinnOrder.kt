package com.selvitia.dodo.utils

import android.graphics.Bitmap
import app.printer2.Compressor
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater

/**
 * Command encoders for the printer languages the drivers speak: TSPL, CPCL, ESC/POS and PPLB after
 * their published syntax (text commands are ASCII lines ending in CR LF), and the JX page and
 * two-colour protocols after the byte formats of app.printer (RasterPrinter, PrinterSettings,
 * PrinterStatus2).
 */
object JancsinnOrder {

    fun byteMerger(a: ByteArray, b: ByteArray): ByteArray = a + b

    fun tspl_pageSetup(widthMM: Int, heightMM: Int): ArrayList<ByteArray> =
        arrayListOf(plText("SIZE $widthMM mm,$heightMM mm"))

    fun tspl_GAP(gapMM: Int): ByteArray = plText("GAP $gapMM mm,0 mm")

    fun tspl_BLINE(lineMM: Int): ByteArray = plText("BLINE $lineMM mm,0 mm")

    fun tspl_cls(): ByteArray = plText("CLS")

    fun tspl_speed(speed: Int): ByteArray = plText("SPEED $speed")

    fun tspl_density(density: Int): ByteArray = plText("DENSITY $density")

    /** CUT_TYPE_BATCH (1) cuts after the job, CUT_TYPE_CUTTER (2) every number labels, else OFF. */
    fun tspl_CUTTER(type: Int, number: Int): ByteArray = plText(
        when {
            type == 1 -> "SET CUTTER BATCH"
            type == 2 && number > 0 -> "SET CUTTER $number"
            else -> "SET CUTTER OFF"
        }
    )

    fun tspl_print_n(copies: Int): ArrayList<ByteArray> = arrayListOf(plText("PRINT $copies"))

    /** TSPL BITMAP x,y,widthBytes,rows,0,data, a black dot a 0 bit; every driver passes tsplBits true. */
    fun tspl_graphic(x: Int, y: Int, bitmap: Bitmap, tsplBits: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold, null)

    /** As tspl_graphic in mode 3: x,y,widthBytes,rows,3,length,data, zlib-compressed by Compressor. */
    fun tspl_graphic_CPA(x: Int, y: Int, bitmap: Bitmap, tsplBits: Boolean, limit: Int,
                         threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold) { Compressor().compress(it) }

    /** As tspl_graphic_CPA, compressed by Deflater at its best level. */
    fun tspl_graphic_CPB(x: Int, y: Int, bitmap: Bitmap, tsplBits: Boolean, limit: Int,
                         threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold) { plDeflate(it) }

    /**
     * The AX printers' form (PrinterProcessor, ImageCommand): mode 3, a black dot a 1 bit (their
     * pipeline inverts only uncompressed TSPL), the Compressor's output without its two zlib header
     * bytes. Every driver passes compress true.
     */
    fun tspl_graphic_ax(x: Int, y: Int, bitmap: Bitmap, compress: Boolean, limit: Int,
                        threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, false, limit, threshold) {
            val z = Compressor().compress(it)
            z.copyOfRange(2, z.size)
        }

    /** CPCL "! offset hRes vRes height quantity" and PAGE-WIDTH, in dots. */
    fun cpcl_pageSetup(width: Int, height: Int, highDpi: Boolean): ArrayList<ByteArray> {
        val dpi = if (highDpi) 300 else 200
        return arrayListOf(plText("! 0 $dpi $dpi $height 1"), plText("PAGE-WIDTH $width"))
    }

    // FORM then feeds to the gap or mark the printer senses; its length is not sent.
    fun cpcl_GAP(gapDots: Int): ArrayList<ByteArray> = arrayListOf(plText("GAP-SENSE"))

    fun cpcl_BLINE(lineDots: Int): ArrayList<ByteArray> = arrayListOf(plText("BAR-SENSE"))

    /** CPCL "CG widthBytes rows x y data", a black dot a 1 bit; every driver passes binary true. */
    fun cpcl_graphic(x: Int, y: Int, bitmap: Bitmap, binary: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, false)
        return plRuns(byteWidth, bitmap.height, limit) { start, rows ->
            val data = dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
            plText("CG $byteWidth $rows $x ${y + start} ", data)
        }
    }

    /** Mode 1 (gap) and 2 (black mark) feed to the next label first; the driver passes postFeed 0. */
    fun cpcl_print(postFeed: Int, mode: Int): ArrayList<ByteArray> {
        val cmds = ArrayList<ByteArray>()
        if (mode != 0) cmds.add(plText("FORM"))
        cmds.add(plText("PRINT"))
        return cmds
    }

    fun cpcl_portSendCmd(cmd: String): ArrayList<ByteArray> = arrayListOf(plText(cmd))

    /** ESC/POS GS v 0 m xL xH yL yH data (m 0), a black dot a 1 bit, 255 rows at most each. */
    fun esc_raster_image(bitmap: Bitmap, threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, false)
        return plRuns(byteWidth, bitmap.height, 255 * byteWidth) { start, rows ->
            byteArrayOf(0x1D, 0x76, 0x30, 0, (byteWidth and 0xff).toByte(), (byteWidth shr 8 and 0xff).toByte(),
                (rows and 0xff).toByte(), (rows shr 8 and 0xff).toByte()) +
                    dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
        }
    }

    fun esc_CUTTER(): ByteArray = byteArrayOf(0x1D, 0x56, 0x41, 0x00)

    fun esc_print_label(): ByteArray = byteArrayOf(0x1D, 0x0C)

    fun esc_reset(): ByteArray = byteArrayOf(0x1B, 0x40)

    /**
     * ESC/POS 8-dot bit images (modes 0, 1): ESC 3 8 sets the line spacing to a band, each band of 8
     * rows is ESC * mode nL nH, a byte a column (top dot in the MSB, a black dot a 1 bit) and LF, then
     * ESC 2. A command holds at most limit bytes of columns (one band at least).
     */
    fun esc_bitmap_mode(mode: Int, bitmap: Bitmap, limit: Int, threshold: Int): ArrayList<ByteArray> {
        val w = bitmap.width
        val bandRows = 8
        val bandBytes = w * bandRows / 8
        val byteWidth = (w + 7) / 8
        val dots = plDots(bitmap, threshold, false)
        val cmds = arrayListOf(byteArrayOf(0x1B, 0x33, bandRows.toByte()))
        val bandsPerCmd = (limit / bandBytes.coerceAtLeast(1)).coerceAtLeast(1)
        val bands = (bitmap.height + bandRows - 1) / bandRows
        var band = 0
        while (band < bands) {
            val out = ByteArrayOutputStream()
            for (b in band until minOf(bands, band + bandsPerCmd)) {
                val column = ByteArray(bandBytes)
                for (k in 0 until w) {
                    for (r in 0 until bandRows) {
                        val row = b * bandRows + r
                        if (row < bitmap.height && dots[row * byteWidth + k / 8].toInt() and (0x80 shr k % 8) != 0) {
                            val i = k * bandRows / 8 + r / 8
                            column[i] = (column[i].toInt() or (0x80 shr r % 8)).toByte()
                        }
                    }
                }
                out.write(byteArrayOf(0x1B, 0x2A, mode.toByte(), (w and 0xff).toByte(), (w shr 8 and 0xff).toByte()))
                out.write(column)
                out.write(0x0A)
            }
            cmds.add(out.toByteArray())
            band += bandsPerCmd
        }
        cmds.add(byteArrayOf(0x1B, 0x32))
        return cmds
    }

    fun pplb_clear(): ByteArray = plText("N")

    /** PPLB q width and Q length,gap in dots; labels have the default 2 mm gap (16 dots). */
    fun pplb_pageSetup(width: Int, height: Int, continuous: Boolean): ArrayList<ByteArray> =
        arrayListOf(plText("q$width"), plText("Q$height,${if (continuous) 0 else 16}"))

    /** PPLB GWx,y,widthBytes,rows,data, a black dot a 0 bit; every driver passes pplbBits true. */
    fun pplb_graphic(x: Int, y: Int, bitmap: Bitmap, pplbBits: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, true)
        return plRuns(byteWidth, bitmap.height, limit) { start, rows ->
            plText("GW$x,${y + start},$byteWidth,$rows,", dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth))
        }
    }

    fun pplb_print(copies: Int): ArrayList<ByteArray> = arrayListOf(plText("P$copies"))

    private fun plText(head: String, data: ByteArray = ByteArray(0)): ByteArray =
        head.toByteArray(Charsets.US_ASCII) + data + byteArrayOf(0x0D, 0x0A)

    /**
     * Rows of one bit a dot, leftmost in the MSB, padded to whole bytes. A dot is black when its
     * luminance (RasterPrinter's weights) is below threshold, transparent is white; black is a 1
     * bit, or a 0 bit with zeroIsBlack.
     */
    private fun plDots(bitmap: Bitmap, threshold: Int, zeroIsBlack: Boolean): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val byteWidth = (w + 7) / 8
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val dots = ByteArray(byteWidth * h)
        for (row in 0 until h) {
            for (k in 0 until w) {
                val c = pixels[row * w + k]
                if (c ushr 24 == 0) continue
                if ((c shr 16 and 0xff) * 0.3 + (c shr 8 and 0xff) * 0.59 + (c and 0xff) * 0.11 < threshold) {
                    val i = row * byteWidth + k / 8
                    dots[i] = (dots[i].toInt() or (0x80 shr k % 8)).toByte()
                }
            }
        }
        if (zeroIsBlack) for (i in dots.indices) dots[i] = dots[i].toInt().inv().toByte()
        return dots
    }

    /** One command per run of rows holding at most limit bytes (one row at least). */
    private fun plRuns(byteWidth: Int, height: Int, limit: Int, cmd: (Int, Int) -> ByteArray): ArrayList<ByteArray> {
        val cmds = ArrayList<ByteArray>()
        val step = (limit / byteWidth.coerceAtLeast(1)).coerceAtLeast(1)
        var start = 0
        while (start < height) {
            val rows = minOf(step, height - start)
            cmds.add(cmd(start, rows))
            start += rows
        }
        return cmds
    }

    private fun plTsplBitmap(x: Int, y: Int, bitmap: Bitmap, tsplBits: Boolean, limit: Int,
                             threshold: Int, pack: ((ByteArray) -> ByteArray)?): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, tsplBits)
        return plRuns(byteWidth, bitmap.height, limit) { start, rows ->
            val data = dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
            if (pack == null) plText("BITMAP $x,${y + start},$byteWidth,$rows,0,", data)
            else pack(data).let { plText("BITMAP $x,${y + start},$byteWidth,$rows,3,${it.size},", it) }
        }
    }

    private fun plDeflate(data: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(data)
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }

    // JX: settings 10 21 id lenLo lenHi data (PrinterSettings), actions 10 02 arg op ('P' print arg
    // copies, 'E' end the job, 'B' pull the paper back to the head), raster blocks 10 22 mode wLo wHi
    // hLo hHi nLo nHi data (RasterPrinter: mode bit 0x01 zipped, 0x02 sync, 0x04 the red plane; one
    // bit a dot, 1 prints), positioning 10 0C mode fwdLo fwdHi backLo backHi (PrinterStatus2: mode 1
    // to the gap, 3 to the black line); ESC/POS (ThermalPrinter) clears the page and cuts.
    private const val JX_HEAT = 0x01
    private const val JX_PAPER_TYPE = 0x03
    private const val JX_SPEED = 0x06
    private const val JX_PAGE_SIZE = 0x0B
    private const val JX_IMAGE_WINDOW = 0x0C
    private const val JX_RED_PLANE = 0x04

    fun gj_page_setup(width: Int, height: Int, paperType: Byte): ByteArray =
        jxSetting(JX_PAGE_SIZE, width and 0xff, width shr 8 and 0xff, height and 0xff, height shr 8 and 0xff) +
                jxSetting(JX_PAPER_TYPE, paperType.toInt())

    /** The image window, then raster blocks; canZip and isSync act as in RasterPrinter.printBitmap. */
    fun gj_graphic(x: Int, y: Int, bitmap: Bitmap, canZip: Boolean, isSync: Boolean,
                   limit: Int, threshold: Int): List<ByteArray> {
        val w = bitmap.width
        val h = bitmap.height
        val window = jxSetting(JX_IMAGE_WINDOW, x and 0xff, x shr 8 and 0xff, y and 0xff, y shr 8 and 0xff,
            w and 0xff, w shr 8 and 0xff, h and 0xff, h shr 8 and 0xff)
        return listOf(window) + jxRasterBlocks(listOf(jxPlane(jxDots(bitmap, threshold, false), w, h) to
                (if (isSync) 0x02 else 0)), (w + 7) / 8, h, limit, canZip)
    }

    fun eq_print(paperType: Int, last: Boolean): ByteArray =
        jxSetting(JX_PAPER_TYPE, paperType) + jxAction(1, 'P') + (if (last) jxAction(0, 'E') else ByteArray(0))

    fun eq_page_start(paperType: Int, first: Boolean): ByteArray =
        jxSetting(JX_PAPER_TYPE, paperType) + (if (first) jxAction(0, 'B') else ByteArray(0))

    fun eq_graphic(bitmap: Bitmap, threshold: Int, limit: Int, dither: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, dither, limit, false)

    fun eq_graphic_gzip(bitmap: Bitmap, threshold: Int, limit: Int, dither: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, dither, limit, true)

    fun double_color_document_start(): ByteArray = jxAction(0, 'B')

    fun double_color_document_end(): ByteArray = jxAction(0, 'E')

    fun double_color_page_start(): ByteArray = byteArrayOf(0x1D, 0x0C)

    fun double_color_page_end(): ByteArray = jxAction(1, 'P')

    fun double_color_set_speed(speed: Int): ByteArray = jxSetting(JX_SPEED, speed and 0xff, speed shr 8 and 0xff)

    fun double_color_set_darkness(darkness: Int): ByteArray = jxSetting(JX_HEAT, darkness.coerceIn(1, 255))

    fun double_color_cut(): ByteArray = byteArrayOf(0x1D, 0x56, 0x00)

    fun double_color_find_label(): ByteArray = jxPosition(1, 600, 0)

    fun double_color_find_BLine(): ByteArray = jxPosition(3, 180, 0)

    fun double_color_single_raster_image_gzip(bitmap: Bitmap, threshold: Int, limit: Int,
                                              gzip: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, false, limit, gzip)

    /**
     * A red block after the black block of the same rows. Red: red above redThreshold, green and
     * blue below it; other dots are black when their luminance is below threshold.
     */
    fun double_color_raster_image_gzip(bitmap: Bitmap, threshold: Int, redThreshold: Int,
                                       limit: Int, gzip: Boolean): List<ByteArray> {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val red = BooleanArray(w * h) {
            val c = pixels[it]
            c ushr 24 != 0 && (c shr 16 and 0xff) > redThreshold && (c shr 8 and 0xff) < redThreshold &&
                    (c and 0xff) < redThreshold
        }
        val black = BooleanArray(w * h) { !red[it] && jxLuminance(pixels[it]) < threshold }
        return jxRasterBlocks(listOf(jxPlane(black, w, h) to 0, jxPlane(red, w, h) to JX_RED_PLANE),
            (w + 7) / 8, h, limit, gzip)
    }

    private fun jxMono(bitmap: Bitmap, threshold: Int, dither: Boolean, limit: Int,
                       zip: Boolean): List<ByteArray> =
        jxRasterBlocks(listOf(jxPlane(jxDots(bitmap, threshold, dither), bitmap.width, bitmap.height) to 0),
            (bitmap.width + 7) / 8, bitmap.height, limit, zip)

    private fun jxSetting(id: Int, vararg data: Int): ByteArray {
        val cmd = ByteArray(5 + data.size)
        cmd[0] = 0x10
        cmd[1] = 0x21
        cmd[2] = id.toByte()
        cmd[3] = (data.size and 0xff).toByte()
        cmd[4] = (data.size shr 8 and 0xff).toByte()
        for (i in data.indices) cmd[5 + i] = data[i].toByte()
        return cmd
    }

    private fun jxAction(arg: Int, op: Char): ByteArray = byteArrayOf(0x10, 0x02, arg.toByte(), op.code.toByte())

    private fun jxPosition(mode: Int, forward: Int, backward: Int): ByteArray = byteArrayOf(
        0x10, 0x0C, mode.toByte(), (forward and 0xff).toByte(), (forward shr 8 and 0xff).toByte(),
        (backward and 0xff).toByte(), (backward shr 8 and 0xff).toByte()
    )

    /** RasterPrinter's weights; a transparent pixel is white. */
    private fun jxLuminance(colour: Int): Int {
        if (colour ushr 24 == 0) return 255
        return ((colour shr 16 and 0xff) * 0.3 + (colour shr 8 and 0xff) * 0.59 + (colour and 0xff) * 0.11).toInt()
    }

    /** One flag a pixel, true prints; dither diffuses the error (Floyd-Steinberg). */
    private fun jxDots(bitmap: Bitmap, threshold: Int, dither: Boolean): BooleanArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        if (!dither) return BooleanArray(w * h) { jxLuminance(pixels[it]) < threshold }
        val grey = FloatArray(w * h) { jxLuminance(pixels[it]).toFloat() }
        val dots = BooleanArray(w * h)
        for (row in 0 until h) {
            for (k in 0 until w) {
                val i = row * w + k
                dots[i] = grey[i] < threshold
                val err = grey[i] - if (dots[i]) 0f else 255f
                if (k + 1 < w) grey[i + 1] += err * 7 / 16
                if (row + 1 < h) {
                    if (k > 0) grey[i + w - 1] += err * 3 / 16
                    grey[i + w] += err * 5 / 16
                    if (k + 1 < w) grey[i + w + 1] += err / 16
                }
            }
        }
        return dots
    }

    private fun jxPlane(dots: BooleanArray, w: Int, h: Int): ByteArray {
        val byteWidth = (w + 7) / 8
        val plane = ByteArray(byteWidth * h)
        for (row in 0 until h) {
            for (k in 0 until w) {
                if (dots[row * w + k]) {
                    val i = row * byteWidth + k / 8
                    plane[i] = (plane[i].toInt() or (128 shr k % 8)).toByte()
                }
            }
        }
        return plane
    }

    /**
     * Blocks of limit / byteWidth rows (one at least), each once a plane with its mode bits; with zip
     * a block is compressed when that keeps it at 95% of its size or less, as in RasterPrinter.
     */
    private fun jxRasterBlocks(planes: List<Pair<ByteArray, Int>>, byteWidth: Int, height: Int, limit: Int,
                               zip: Boolean): List<ByteArray> {
        val blocks = ArrayList<ByteArray>()
        if (byteWidth <= 0) return blocks
        val rowStep = (limit / byteWidth).coerceAtLeast(1)
        var start = 0
        while (start < height) {
            val rows = minOf(rowStep, height - start)
            for ((plane, bits) in planes) {
                var data = plane.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
                var mode = bits
                if (zip) {
                    val zipped = Compressor().compress(data)
                    if (zipped.size <= data.size * 0.95) {
                        data = zipped
                        mode = mode or 0x01
                    }
                }
                blocks.add(byteArrayOf(0x10, 0x22, mode.toByte(), (byteWidth and 0xff).toByte(),
                    (byteWidth shr 8 and 0xff).toByte(), (rows and 0xff).toByte(), (rows shr 8 and 0xff).toByte(),
                    (data.size and 0xff).toByte(), (data.size shr 8 and 0xff).toByte()) + data)
            }
            start += rows
        }
        return blocks
    }
}
