/*
 * Checks PrinterProcessor's byte output for one-bit and grey images, its builder defaults, the
 * bytes of two ESC/POS commands and an image command, and that Compressor output inflates back.
 * Expected bytes are compared as space-separated hex strings made by hex.
 */
package app.printer2

import escpos.command.ImageCommand
import escpos.command.LineDotCommand
import escpos.command.LocationCommand
import imaging.ImageSource
import imaging.PixelImage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.zip.Inflater

/** Image processing and the ESC/POS commands' bytes. */
class PrinterProcessorTest {
    private val white = -1

    /** 10 x 2: row 0 has grey 189, grey 190, white, ..., black at dot 9; row 1 is white. */
    private val edge = PixelImage(10, 2, IntArray(20) { white }.apply {
        this[0] = 0xFFBDBDBD.toInt(); this[1] = 0xFFBEBEBE.toInt(); this[9] = 0xFF000000.toInt()
    })

    private fun bytes(p: PrinterProcessor) = p.process(ImageSource(edge)).image.data as ByteArray

    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02X".format(it) }

    @Test
    fun oneBitRowsAreWholeBytesDarkBelowTheThresholdAndInvertedForRawTspl() {
        // Each line below changes the same builder, so earlier settings carry over and the last
        // line is still esc. At threshold 190, row 0 works out as follows: grey 189 is dark (bit 7
        // of byte 0), grey 190 is not, and black dot 9 is bit 6 of byte 1, giving 80 40. tspl
        // inverts every bit.
        val b = PrinterProcessor.builder().setCompress(false)
        assertEquals("80 40 00 00", hex(bytes(b.setCommand("esc").build())))
        assertEquals("7F BF FF FF", hex(bytes(b.setCommand("tspl").build())))
        // Reversing comes first: 189 and 190 become 66 and 65, the whites become black and dot 9
        // becomes white. Row 0 is then FF 80, and row 1 is FF C0, whose low six zero bits pad the
        // 10-dot row.
        assertEquals("FF 80 FF C0", hex(bytes(b.setCommand("esc").setReverse(true).build())))
        assertEquals("C0 40 00 00", hex(bytes(b.setReverse(false).setThreshold(191).build())))
    }

    @Test
    fun greyOutputPacksTwoInvertedNibblesPerByte() {
        val image = PixelImage(3, 1, intArrayOf(0xFF000000.toInt(), 0xFF808080.toInt(), white))
        val out = PrinterProcessor("esc", 190, false, false, true).process(ImageSource(image)).image
        // Black gives nibble F, 0x80 gives 7 (8 inverted) and white gives 0. The odd third pixel
        // is padded with a 0 nibble, giving F7 00.
        assertEquals("F7 00", hex(out.data as ByteArray))
        assertEquals(3 to 1, out.width to out.height)
    }

    @Test
    fun buildersTakeDefaultsOnlyForUnsetValues() {
        assertEquals(PrinterProcessor("tspl", 190, true, false, false), PrinterProcessor.builder().build())
        assertEquals(
            PrinterProcessor("esc", 0, false, false, false),
            PrinterProcessor.builder().setCommand("esc").setThreshold(0).setCompress(false).build()
        )
        assertEquals("1B 61 01", hex(LocationCommand.builder().build().toBytes().bytes))
        // 300 dots become 0x2C, the low byte of 300 (300 - 256 = 44).
        assertEquals("1B 4A 2C", hex(LineDotCommand.builder().dot(300).build().toBytes().bytes))
    }

    @Test
    fun imageCommandWritesSizesLowFirstRawAndHighFirstCompressed() {
        // 9 x 300 dots, 2 bytes a row; only row 0 has dark dots (0 and 8); default threshold 190.
        val image = PixelImage(9, 300, IntArray(2700) { white }.apply {
            this[0] = 0xFFBDBDBD.toInt(); this[1] = 0xFFBEBEBE.toInt(); this[8] = 0
        })
        val rows = ByteArray(600).apply { this[0] = 0x80.toByte(); this[1] = 0x80.toByte() }
        val raw = ImageCommand.builder().image(image).compress(false).build().toBytes().bytes
        // GS v 0 and mode 0, then 2 bytes a row and 300 rows, each low byte first: 02 00 and 2C
        // 01.
        assertEquals("1D 76 30 00 02 00 2C 01", hex(raw.copyOf(8)))
        assertArrayEquals(rows, raw.copyOfRange(8, raw.size))

        val zipped = ImageCommand.builder().image(image).compress(true).build().toBytes().bytes
        assertEquals("1F 00 00 02 01 2C", hex(zipped.copyOf(6)))
        // After 1F 00 come the sizes, high byte first (00 02 and 01 2C). The next four bytes hold
        // the length of the data that follows, high byte first.
        assertEquals(zipped.size - 10, zipped.copyOfRange(6, 10).fold(0) { n, b -> n shl 8 or (b.toInt() and 0xFF) })
        // The zlib header's two bytes are dropped: raw deflate data follows.
        val out = ByteArray(601)
        // The buffer is one byte larger than the expected 600, so longer output would show.
        assertEquals(600, Inflater(true).apply { setInput(zipped, 10, zipped.size - 10) }.inflate(out))
        assertArrayEquals(rows, out.copyOf(600))
    }

    @Test
    fun compressorOutputInflatesBackToItsInput() {
        // Noise: the output outgrows the input.
        val input = ByteArray(50000).apply { java.util.Random(1).nextBytes(this) }
        val zipped = Compressor().compress(input)
        val out = ByteArray(50001)
        val inflater = Inflater().apply { setInput(zipped) }
        assertEquals(50000, inflater.inflate(out))
        assertEquals(true, inflater.finished())
        assertArrayEquals(input, out.copyOf(50000))
    }
}
