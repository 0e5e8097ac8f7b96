/*
 * Exercises the dodoPrint/printer channel for printer types 101, 1 and 108 against the simulated
 * Bluetooth printer in DartSide. Each test compares result codes, reply maps and the exact bytes
 * the printer received. Every call adds ptType (101 unless another is given), and an optional
 * answer is what the printer replies once it gets the request. The tests call connect, page setup,
 * draw, print and status in the order the handler needs. d.received() drains what the printer got,
 * so each byte assertion sees only its own step's output.
 */
package com.selvitia.dodo.channel

import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Color
import harness.DartSide
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** The printer channel on type 101 (JQ, over JxPrinter and the classic Bluetooth port). */
@RunWith(RobolectricTestRunner::class)
class PrinterHandlerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own DartSide and simulated
     * printer.
     */
    private val d = DartSide()

    /**
     * ptType is added after args, so it replaces any ptType already in args.
     */
    private fun call(method: String, args: Map<String, Any> = emptyMap(), type: Int = 101, answer: ByteArray? = null) =
        d.call(DartSide.PRINTER, method, args + ("ptType" to type), answer)

    private fun code(method: String, args: Map<String, Any> = emptyMap(), type: Int = 101, answer: ByteArray? = null) =
        (call(method, args, type, answer) as Map<*, *>)["code"]

    private fun connect(pairing: Boolean = false, type: Int = 101, answer: ByteArray? = null) =
        code("ptConnect", mapOf("address" to MAC, "pairing" to pairing), type, answer)

    /**
     * Each Int is cut to its low 8 bits, so 0xF0 becomes the byte -16.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun connectWithoutPairingThenDisconnectedPrinterAnswersDisconnect() {
        // A missing argument is answered with an error string instead of a code map.
        assertEquals("error -1 address can't be null", call("ptConnect"))
        assertEquals("error error ptType can't be null", d.call(DartSide.PRINTER, "ptIsConnected", emptyMap<String, Any>()))
        // The printer is not bonded, yet a connect without pairing still succeeds.
        d.printer(MAC, bonded = false)
        assertEquals(0, connect())
        assertEquals(0, code("ptIsConnected"))
        // ptIsConnected gives the same answer with or without an address.
        assertEquals(0, code("ptIsConnected", mapOf("address" to MAC)))
        assertEquals(0, code("ptDisconnect"))
        assertEquals(1, code("ptIsConnected"))
        assertEquals(1, code("ptIsConnected", mapOf("address" to MAC)))
        // Once disconnected, every print, status and battery method answers 2, and nothing reaches
        // the printer.
        for (m in listOf("ptPrintNoResponse", "ptPrintReadResponse", "ptStatus", "ptBattery")) {
            assertEquals(m, 2, code(m))
        }
        assertEquals(0, d.received().size)
    }

    @Test
    fun pairingWithBondedDeviceConnects() {
        d.printer(MAC, bonded = true)
        assertEquals(0, connect(pairing = true))
        assertEquals(0, code("ptIsConnected"))
    }

    @Test
    fun pairingWaitsForTheBondThenConnects() {
        val device = d.printer(MAC, bonded = false)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
        // The bond completes 600 ms later on another thread, so a pairing connect must wait for
        // the bond instead of failing at once.
        thread { Thread.sleep(600); shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED) }
        assertEquals(0, connect(pairing = true))
        assertEquals(0, code("ptIsConnected"))
    }

    @Test
    fun failedPairingDoesNotConnect() {
        d.printer(MAC, bonded = false)
        // With the bond left at none, a pairing connect answers 1 and leaves the printer
        // disconnected.
        assertEquals(1, connect(pairing = true))
        assertEquals(1, code("ptIsConnected"))
    }

    @Test
    fun delBluetoothRemovesOnlyBondedDevices() {
        val device = d.printer(MAC, bonded = true)
        // Removing a bonded device drops its bond to BOND_NONE; an unbonded device answers 1.
        assertEquals(0, code("ptDelBluetooth", mapOf("address" to MAC)))
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        d.printer(OTHER, bonded = false)
        assertEquals(1, code("ptDelBluetooth", mapOf("address" to OTHER)))
    }

    @Test
    fun labelPageIsSetUpDrawnAndPrinted() {
        d.printer(MAC)
        assertEquals(0, connect())
        // The error names every required argument, not only the ones that are missing.
        assertEquals("error -1 width,height,paperType can't be null", call("ptSetupPage", mapOf("width" to 16)))
        assertEquals(0, code("ptSetupPage", mapOf("width" to 16, "height" to 2, "paperType" to 0)))
        // a gap label: feed to the next label, then the page size
        assertArrayEquals(bytes(0x10, 0x02, 0, 'F'.code, 0x10, 0x21, 0x0B, 4, 0, 16, 0, 2, 0), d.received())

        assertEquals("error -1 x,y,width,height,data can't be null",
            call("ptDrawBitmap", mapOf("x" to 0, "y" to 0, "width" to 16, "height" to 2)))
        // PNG is lossless, so label()'s black and white dots reach the handler unchanged.
        val png = ByteArrayOutputStream().also { label().compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The reply sets width bytes 1 and 2 to 8 and 0, so the printer reports a width of 8 dots.
        assertEquals(0, code("ptDrawBitmap",
            mapOf("x" to 8, "y" to 1, "width" to 16, "height" to 2, "data" to png.toByteArray()),
            answer = INFO.copyOf().also { it[1] = 8; it[2] = 0 }))
        // the width query; on a printer 8 dots wide, the image window and the rows are 8 dots wide:
        // one raster block of 1 byte x 2 rows, sent raw (too short to zip)
        assertArrayEquals(bytes(0x10, 0x04, 0x08, 0x10, 0x21, 0x0C, 8, 0, 8, 0, 1, 0, 8, 0, 2, 0,
            0x10, 0x22, 0, 1, 0, 2, 0, 2, 0, 0xF0, 0x80), d.received())

        assertEquals(0, code("ptPrintNoResponse", mapOf("count" to 3)))
        // not turned, paper mode 1 (gap label), print once
        assertArrayEquals(bytes(0x10, 0x21, 0x0A, 1, 0, 0, 0x10, 0x21, 0x03, 1, 0, 1, 0x10, 0x02, 1, 'P'.code),
            d.received())
        assertEquals(0, code("ptStatus"))
        assertEquals(0, code("ptReset"))
        // ptStatus and ptReset on type 101 send no bytes to the printer.
        assertEquals(0, d.received().size)
    }

    @Test
    fun parameterAndSupportGlobalComeFromThePrinterInfo() {
        d.printer(MAC)
        assertEquals(0, connect())
        // The width is bytes 1 and 2 read as little-endian: 0x80 + 1 * 256 = 384. The dpi is byte
        // 3 read unsigned (203), and supportGlobal comes from byte 6.
        assertEquals(mapOf("data" to mapOf("supportGlobal" to 1, "width" to 384, "dpi" to 203)),
            call("ptParameter", answer = INFO))
        // Each of these queries sends 10 04 08 and reads the reply.
        assertArrayEquals(bytes(0x10, 0x04, 0x08), d.received())
        assertEquals(0, code("ptSupportGlobal", answer = INFO))
        assertArrayEquals(bytes(0x10, 0x04, 0x08), d.received())
        // With byte 6 cleared, global printing is reported as unsupported (1).
        assertEquals(1, code("ptSupportGlobal", answer = INFO.copyOf().also { it[6] = 0 }))
    }

    /**
     * Status precedence on type 1, in PrinterHandler's list (ptStatus) and CommonPrinter's
     * (ptPrintReadResponse): busy outranks every fault, and ptPrintReadResponse polls it again.
     */
    @Test
    fun statusPrecedence() {
        d.printer(MAC)
        // A type 1 connect reads the printer info, so it needs the INFO answer.
        assertEquals(0, connect(type = 1, answer = INFO))
        assertEquals(0, code("ptPrintNoResponse", mapOf("count" to 1), 1))
        // Drains the connect and print bytes so they do not reach later byte checks.
        d.received()
        // status bits: 01 no paper, 02 overheat, 04 low power, 08 busy, 10 cover open, 40 printed then out
        val cases = listOf(0x1F to 7, 0x17 to 6, 0x51 to 5, 0x41 to 8, 0x05 to 4, 0x04 to 3, 0x00 to 0)
        for ((bits, expected) in cases) {
            assertEquals("status $bits", expected, code("ptStatus", type = 1, answer = bytes(bits, 0)))
            // The busy case is skipped here, because ptPrintReadResponse polls again while busy
            // and one answer would not end the call.
            if (expected != 7) assertEquals("read $bits", expected, code("ptPrintReadResponse", type = 1, answer = bytes(bits, 0)))
        }
        d.received()
        // busy, then idle: the printer answers every 300 ms (the app drops input that comes before its question), 6 s at most
        val done = AtomicBoolean(false)
        // The thread answers 0x1F (busy) first and 0 (idle) after that, one answer every 300 ms
        // and at most 20 answers. The done flag stops it early.
        val printer = thread { for (i in 0 until 20) { Thread.sleep(300); if (done.get()) break; d.answer(bytes(if (i == 0) 0x1F else 0, 0)) } }
        // The finally block stops and joins the answering thread even if the assertion fails.
        try { assertEquals(0, code("ptPrintReadResponse", type = 1)) } finally { done.set(true); printer.join() }
        // Two status queries were sent, because the busy reply made the handler ask a second time.
        assertArrayEquals(bytes(0x10, 0x04, 0x05, 0x10, 0x04, 0x05), d.received())
    }

    @Test
    fun copiesGoOutInBatchesOf255() {
        d.printer(MAC)
        assertEquals(0, connect(type = 1, answer = INFO))
        d.received()
        // 600 copies are split as 255 + 255 + 90.
        assertEquals(0, code("ptPrintNoResponse", mapOf("count" to 600), 1))
        // Each batch repeats the 10 21 0A command before its print command and copy count.
        val batch = { n: Int -> bytes(0x10, 0x21, 0x0A, 1, 0, 0, 0x10, 0x02, n, 'P'.code) }
        assertArrayEquals(batch(255) + batch(255) + batch(90), d.received())
    }

    /** ptSetupPage's threshold: its low byte is the dot threshold, the high byte only counts for two colours. */
    @Test
    fun onlyTheLowThresholdByteReachesAOneColourPrinter() {
        d.printer(MAC)
        // Type 108 is connected without an answer.
        assertEquals(0, connect(type = 108))
        val grey = ByteArrayOutputStream().also {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(128, 128, 128)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // 0x0140 and 0x0040 share the low byte 0x40, but 0x00C8 has a different one. So the
        // mid-grey dot prints the same for the first two thresholds and differently for the third.
        val printed = listOf(0x0140, 0x0040, 0x00C8).map { threshold ->
            code("ptSetupPage", mapOf("width" to 8, "height" to 8, "paperType" to 1, "threshold" to threshold), 108)
            code("ptDrawBitmap", mapOf("x" to 0, "y" to 0, "width" to 1, "height" to 1, "data" to grey), 108)
            code("ptPrintNoResponse", type = 108)
            code("ptOnPause", type = 108)
            // Every threshold runs the full setup, draw, print, pause and finish cycle, so each
            // string holds one whole page.
            code("ptOnFinish", mapOf("isAllPrint" to true), 108)
            // Latin-1 maps each byte to exactly one character, so the strings compare byte for
            // byte.
            String(d.received(), Charsets.ISO_8859_1)
        }
        assertEquals(printed[1], printed[0])
        assertNotEquals(printed[1], printed[2])
    }

    /** 16 x 2: dots 0-3 and 15 of row 0 and dot 0 of row 1 black. */
    private fun label(): Bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).apply {
        // Starts all white, so only the dots set below are black.
        eraseColor(Color.WHITE)
        for (k in listOf(0, 1, 2, 3, 15)) setPixel(k, 0, Color.BLACK)
        setPixel(0, 1, Color.BLACK)
    }

    companion object {
        /**
         * The two addresses differ only in their last octet, so they are two separate simulated
         * devices.
         */
        const val MAC = "11:22:33:44:55:66"
        const val OTHER = "11:22:33:44:55:77"
        /** Info reply: 08, width 384, dpi 203, function bits with 8 (global printing) set. */
        val INFO = ByteArray(8).also {
            // Width 384 is stored little-endian as 0x80, 0x01. 203.toByte() wraps to -53, but it
            // reads back as 203 when taken unsigned.
            it[0] = 8; it[1] = 0x80.toByte(); it[2] = 1; it[3] = 203.toByte(); it[6] = 1
        }
    }
}
