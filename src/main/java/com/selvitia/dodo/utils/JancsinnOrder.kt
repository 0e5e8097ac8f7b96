package com.selvitia.dodo.utils

/**
 * Command encoders for the printer languages the drivers speak: TSPL, CPCL, ESC/POS and PPLB after
 * their published syntax, and the JX page and two-colour protocols after the byte formats of
 * app.printer (RasterPrinter, PrinterSettings, PrinterStatus2).
 */
object JancsinnOrder {

    // TSPL, CPCL, ESC/POS, PPLB
    //
    // Text commands are ASCII lines ending in CR LF. Images are binarised by plDots: one bit a dot,
    // leftmost dot in the most significant bit, rows padded to whole bytes. A graphic goes out as
    // several commands, each holding at most limit bytes of rows (one row at least), placed at the
    // rows they cover.

    /** a followed by b. */
    fun byteMerger(a: ByteArray, b: ByteArray): ByteArray = a + b

    /** TSPL SIZE, in millimetres. */
    fun tspl_pageSetup(widthMM: Int, heightMM: Int): ArrayList<ByteArray> =
        arrayListOf(plText("SIZE $widthMM mm,$heightMM mm"))

    /** TSPL GAP; 0 is continuous paper. */
    fun tspl_GAP(gapMM: Int): ByteArray = plText("GAP $gapMM mm,0 mm")

    /** TSPL BLINE: black line of lineMM millimetres. */
    fun tspl_BLINE(lineMM: Int): ByteArray = plText("BLINE $lineMM mm,0 mm")

    fun tspl_cls(): ByteArray = plText("CLS")

    fun tspl_speed(speed: Int): ByteArray = plText("SPEED $speed")

    fun tspl_density(density: Int): ByteArray = plText("DENSITY $density")

    /**
     * TSPL SET CUTTER after CommonPrinter's cut types: CUT_TYPE_BATCH (1) cuts once after the job
     * (BATCH), CUT_TYPE_CUTTER (2) cuts every number labels; anything else, or no number, is OFF.
     */
    fun tspl_CUTTER(type: Int, number: Int): ByteArray = plText(
        when {
            type == 1 -> "SET CUTTER BATCH"
            type == 2 && number > 0 -> "SET CUTTER $number"
            else -> "SET CUTTER OFF"
        }
    )

    fun tspl_print_n(copies: Int): ArrayList<ByteArray> = arrayListOf(plText("PRINT $copies"))

    /**
     * TSPL BITMAP x,y,widthBytes,rows,0,data (mode 0, overwrite). A black dot is a 0 bit, as TSPL
     * prints it (PrinterProcessor inverts uncompressed tspl the same way); every driver passes
     * tsplBits true.
     */
    fun tspl_graphic(x: Int, y: Int, bitmap: android.graphics.Bitmap, tsplBits: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold, null)

    /** As tspl_graphic, in BITMAP mode 3: x,y,widthBytes,rows,3,length,zlib data, compressed by app.printer2.Compressor. */
    fun tspl_graphic_CPA(x: Int, y: Int, bitmap: android.graphics.Bitmap, tsplBits: Boolean, limit: Int,
                         threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold) { app.printer2.Compressor().compress(it) }

    /** As tspl_graphic_CPA, compressed by java.util.zip's Deflater at its best level (zlib, 32 KB window). */
    fun tspl_graphic_CPB(x: Int, y: Int, bitmap: android.graphics.Bitmap, tsplBits: Boolean, limit: Int,
                         threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, true, limit, threshold) { plDeflate(it) }

    /**
     * The AX printers' form, after their maker's image pipeline (PrinterProcessor, ImageCommand):
     * BITMAP mode 3 with a black dot as a 1 bit (PrinterProcessor inverts only uncompressed tspl)
     * and the Compressor's output without its two zlib header bytes (as ImageCommand sends it).
     * Every driver passes compress true.
     */
    fun tspl_graphic_ax(x: Int, y: Int, bitmap: android.graphics.Bitmap, compress: Boolean, limit: Int,
                        threshold: Int): ArrayList<ByteArray> =
        plTsplBitmap(x, y, bitmap, false, limit, threshold) {
            val z = app.printer2.Compressor().compress(it)
            z.copyOfRange(2, z.size)
        }

    /** CPCL label header ("! offset hRes vRes height quantity") at 200 dpi, or 300 with highDpi, and PAGE-WIDTH; in dots. */
    fun cpcl_pageSetup(width: Int, height: Int, highDpi: Boolean): ArrayList<ByteArray> {
        val dpi = if (highDpi) 300 else 200
        return arrayListOf(plText("! 0 $dpi $dpi $height 1"), plText("PAGE-WIDTH $width"))
    }

    /** CPCL GAP-SENSE: FORM feeds to the next gap (the printer senses it; its length is not sent). */
    fun cpcl_GAP(gapDots: Int): ArrayList<ByteArray> = arrayListOf(plText("GAP-SENSE"))

    /** CPCL BAR-SENSE: FORM feeds to the next black mark (sensed; its length is not sent). */
    fun cpcl_BLINE(lineDots: Int): ArrayList<ByteArray> = arrayListOf(plText("BAR-SENSE"))

    /** CPCL CG (binary data): "CG widthBytes rows x y data". A black dot is a 1 bit; every driver passes binary true. */
    fun cpcl_graphic(x: Int, y: Int, bitmap: android.graphics.Bitmap, binary: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, false)
        return plRuns(byteWidth, bitmap.height, limit) { start, rows ->
            val data = dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
            plText("CG $byteWidth $rows $x ${y + start} ", data)
        }
    }

    /**
     * Ends a CPCL label: mode 0 (continuous) just PRINT; 1 (gap) and 2 (black mark) FORM first, to
     * feed to the next label. The driver passes postFeed 0.
     */
    fun cpcl_print(postFeed: Int, mode: Int): ArrayList<ByteArray> {
        val cmds = ArrayList<ByteArray>()
        if (mode != 0) cmds.add(plText("FORM"))
        cmds.add(plText("PRINT"))
        return cmds
    }

    /** One CPCL line. */
    fun cpcl_portSendCmd(cmd: String): ArrayList<ByteArray> = arrayListOf(plText(cmd))

    /**
     * ESC/POS GS v 0 raster images (m 0: normal size), a black dot a 1 bit, 255 rows at most each
     * (yH stays 0, which every GS v 0 printer takes).
     */
    fun esc_raster_image(bitmap: android.graphics.Bitmap, threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, false)
        return plRuns(byteWidth, bitmap.height, 255 * byteWidth) { start, rows ->
            byteArrayOf(0x1D, 0x76, 0x30, 0, (byteWidth and 0xff).toByte(), (byteWidth shr 8 and 0xff).toByte(),
                (rows and 0xff).toByte(), (rows shr 8 and 0xff).toByte()) +
                    dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth)
        }
    }

    /** ESC/POS GS V 65 0: feed to the cutter and cut. */
    fun esc_CUTTER(): ByteArray = byteArrayOf(0x1D, 0x56, 0x41, 0x00)

    /** ESC/POS GS FF: print and feed the label to the next print start. */
    fun esc_print_label(): ByteArray = byteArrayOf(0x1D, 0x0C)

    /** ESC/POS ESC @. */
    fun esc_reset(): ByteArray = byteArrayOf(0x1B, 0x40)

    /**
     * ESC/POS 8-dot bit images (modes 0 and 1): ESC 3 sets the line spacing to one band, then a
     * band of 8 rows per ESC * mode nL nH column data and LF, then ESC 2 restores the spacing. One
     * byte a column, top dot in the most significant bit, a black dot a 1 bit. Bands are grouped
     * into commands of at most limit bytes of columns (one band at least).
     */
    fun esc_bitmap_mode(mode: Int, bitmap: android.graphics.Bitmap, limit: Int, threshold: Int): ArrayList<ByteArray> {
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
            val out = java.io.ByteArrayOutputStream()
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

    /** PPLB N: clears the image buffer. */
    fun pplb_clear(): ByteArray = plText("N")

    /**
     * PPLB q (label width) and Q (label length, gap) in dots; continuous paper has gap 0, labels
     * the app's default 2 mm gap at 8 dots a millimetre.
     */
    fun pplb_pageSetup(width: Int, height: Int, continuous: Boolean): ArrayList<ByteArray> =
        arrayListOf(plText("q$width"), plText("Q$height,${if (continuous) 0 else 16}"))

    /** PPLB GW x,y,widthBytes,rows,data; a black dot is a 0 bit, as PPLB prints it (every driver passes pplbBits true). */
    fun pplb_graphic(x: Int, y: Int, bitmap: android.graphics.Bitmap, pplbBits: Boolean, limit: Int,
                     threshold: Int): ArrayList<ByteArray> {
        val byteWidth = (bitmap.width + 7) / 8
        val dots = plDots(bitmap, threshold, true)
        return plRuns(byteWidth, bitmap.height, limit) { start, rows ->
            plText("GW$x,${y + start},$byteWidth,$rows,", dots.copyOfRange(start * byteWidth, (start + rows) * byteWidth))
        }
    }

    /** PPLB P: print copies of the label. */
    fun pplb_print(copies: Int): ArrayList<ByteArray> = arrayListOf(plText("P$copies"))

    /** head, then data, then CR LF. */
    private fun plText(head: String, data: ByteArray = ByteArray(0)): ByteArray =
        head.toByteArray(Charsets.US_ASCII) + data + byteArrayOf(0x0D, 0x0A)

    /**
     * The bitmap's rows, one bit a dot, leftmost dot in the most significant bit, rows padded to
     * whole bytes. A dot is black when its luminance (RasterPrinter's weights) is below threshold;
     * transparent pixels are white. Black is a 1 bit, or a 0 bit with zeroIsBlack (padding is then 1).
     */
    private fun plDots(bitmap: android.graphics.Bitmap, threshold: Int, zeroIsBlack: Boolean): ByteArray {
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

    /** TSPL BITMAP commands: mode 0 with the rows as they are, or mode 3 with the length of the packed rows. */
    private fun plTsplBitmap(x: Int, y: Int, bitmap: android.graphics.Bitmap, tsplBits: Boolean, limit: Int,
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
        val deflater = java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION)
        deflater.setInput(data)
        deflater.finish()
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return out.toByteArray()
    }


    // JX page protocol and two-colour
    //
    // In the command families of app.printer and app.printer.JxPrinter: settings 10 21 id lenLo
    // lenHi data (PrinterSettings; ids 01 heat level, 03 paper type, 06 speed, 0B page size, 0C image
    // window), actions 10 02 arg op (JxPrinter: 'P' print arg copies, 'E' end the job, 'B' pull the
    // paper back to the print head), raster blocks 10 22 mode wLo wHi hLo hHi nLo nHi data
    // (RasterPrinter: mode bit 0x01 zipped, 0x02 sync; bit 0x04 marks the red plane of a
    // two-colour page), paper positioning 10 0C mode fwdLo fwdHi backLo backHi
    // (PrinterStatus2.setPosition, with EleprtM235Printer's modes: 1 to the label gap, 3 to the black
    // line), and ESC/POS (ThermalPrinter) for clearing the page buffer and cutting. Raster rows are
    // one bit a dot, leftmost dot in the most significant bit, 1 prints.
    private const val JX_HEAT = 0x01
    private const val JX_PAPER_TYPE = 0x03
    private const val JX_SPEED = 0x06
    private const val JX_PAGE_SIZE = 0x0B
    private const val JX_IMAGE_WINDOW = 0x0C
    private const val JX_RED_PLANE = 0x04

    /** Page size in dots, then the paper type. */
    fun gj_page_setup(width: Int, height: Int, paperType: Byte): ByteArray =
        jxSetting(JX_PAGE_SIZE, width and 0xff, width shr 8 and 0xff, height and 0xff, height shr 8 and 0xff) +
                jxSetting(JX_PAPER_TYPE, paperType.toInt())

    /**
     * The image window (x, y, width, height) and the bitmap as raster blocks of at most limit bytes
     * of rows (one row at least); canZip and isSync act as in RasterPrinter.printBitmap.
     */
    fun gj_graphic(x: Int, y: Int, bitmap: android.graphics.Bitmap, canZip: Boolean, isSync: Boolean,
                   limit: Int, threshold: Int): List<ByteArray> {
        val w = bitmap.width
        val h = bitmap.height
        val window = jxSetting(JX_IMAGE_WINDOW, x and 0xff, x shr 8 and 0xff, y and 0xff, y shr 8 and 0xff,
            w and 0xff, w shr 8 and 0xff, h and 0xff, h shr 8 and 0xff)
        return listOf(window) + jxRasterBlocks(listOf(jxPlane(jxDots(bitmap, threshold, false), w, h) to
                (if (isSync) 0x02 else 0)), (w + 7) / 8, h, limit, canZip)
    }

    /** Prints the page (paper type, one copy); after the last page the job ends (label to the tear bar). */
    fun eq_print(paperType: Int, last: Boolean): ByteArray =
        jxSetting(JX_PAPER_TYPE, paperType) + jxAction(1, 'P') + (if (last) jxAction(0, 'E') else ByteArray(0))

    /** Paper type; the first page of a job first pulls the paper back from the tear bar. */
    fun eq_page_start(paperType: Int, first: Boolean): ByteArray =
        jxSetting(JX_PAPER_TYPE, paperType) + (if (first) jxAction(0, 'B') else ByteArray(0))

    /** Raw raster blocks; dither diffuses the grey error (Floyd-Steinberg) instead of cutting at threshold. */
    fun eq_graphic(bitmap: android.graphics.Bitmap, threshold: Int, limit: Int, dither: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, dither, limit, false)

    /** As eq_graphic, each block compressed when that saves at least 5%. */
    fun eq_graphic_gzip(bitmap: android.graphics.Bitmap, threshold: Int, limit: Int, dither: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, dither, limit, true)

    /** Pulls the paper back to the print head. */
    fun double_color_document_start(): ByteArray = jxAction(0, 'B')

    /** Ends the job: the last label goes out to the tear bar. */
    fun double_color_document_end(): ByteArray = jxAction(0, 'E')

    /** ESC/POS GS FF as ThermalPrinter.clearBuffer: an empty page buffer. */
    fun double_color_page_start(): ByteArray = byteArrayOf(0x1D, 0x0C)

    /** Prints the page once. */
    fun double_color_page_end(): ByteArray = jxAction(1, 'P')

    /** PrinterSettings.setSpeed's form: two bytes little-endian. */
    fun double_color_set_speed(speed: Int): ByteArray = jxSetting(JX_SPEED, speed and 0xff, speed shr 8 and 0xff)

    /** PrinterStatus2.setHeatLevel's form, the level kept within 1..255. */
    fun double_color_set_darkness(darkness: Int): ByteArray = jxSetting(JX_HEAT, darkness.coerceIn(1, 255))

    /** ESC/POS GS V 0: full cut. */
    fun double_color_cut(): ByteArray = byteArrayOf(0x1D, 0x56, 0x00)

    /** Feeds to the next label gap, searching at most 600 dots. */
    fun double_color_find_label(): ByteArray = jxPosition(1, 600, 0)

    /** Feeds to the next black line, searching at most 180 dots. */
    fun double_color_find_BLine(): ByteArray = jxPosition(3, 180, 0)

    /** Black plane only: luminance below threshold prints. */
    fun double_color_single_raster_image_gzip(bitmap: android.graphics.Bitmap, threshold: Int, limit: Int,
                                              gzip: Boolean): List<ByteArray> =
        jxMono(bitmap, threshold, false, limit, gzip)

    /**
     * Black and red planes, a red block after the black block of the same rows. A dot is red when
     * its red channel is above redThreshold and green and blue are below it; other dots are black
     * when their luminance is below threshold.
     */
    fun double_color_raster_image_gzip(bitmap: android.graphics.Bitmap, threshold: Int, redThreshold: Int,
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

    private fun jxMono(bitmap: android.graphics.Bitmap, threshold: Int, dither: Boolean, limit: Int,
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

    /** RasterPrinter's weights; a fully transparent pixel is white. */
    private fun jxLuminance(colour: Int): Int {
        if (colour ushr 24 == 0) return 255
        return ((colour shr 16 and 0xff) * 0.3 + (colour shr 8 and 0xff) * 0.59 + (colour and 0xff) * 0.11).toInt()
    }

    /** One flag a pixel, row by row: true prints. */
    private fun jxDots(bitmap: android.graphics.Bitmap, threshold: Int, dither: Boolean): BooleanArray {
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

    /** Packs the dots into rows of bytes. */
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
     * Cuts the planes into blocks of limit / byteWidth rows (one at least). Each block of rows
     * goes out once for each plane, in plane order, with the plane's mode bits; with zip a block is
     * compressed (mode bit 0x01) when that keeps it at 95% of its size or less, as RasterPrinter does.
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
                    val zipped = app.printer2.Compressor().compress(data)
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
