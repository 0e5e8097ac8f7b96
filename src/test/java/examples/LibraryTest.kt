/*
 * Checks the lines LibraryExamples' jobs produce against fixed strings, then pins rules those jobs
 * leave open: SafeParcel field numbers, which encodings a destination takes, printer replies that
 * fail, and log buffering and file rotation. Each printer test builds a fresh PrinterJobs, and so
 * a fresh DartSide, and results() cuts each talk line down to its result and bytes. Logger and
 * LogManager's owners live on across tests in one process, so logManager drains their buffers
 * first.
 */
package examples

import android.os.Parcel
import app.parcel.*
import app.printer.ExecutorHolder
import app.printer.LogManager
import app.printer.LogManager.LogOwner
import app.printer.Logger
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader as R
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter as W
import examples.LibraryExamples.Companion.bitmap
import examples.LibraryExamples.Companion.bytes
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import transport.*
import transport.core.*
import java.io.File

/** The example's jobs, then their rules. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * substringAfter drops "job = ", and removePrefix drops a true result, so "readMaxWidth = true
     * <- 10 04 08, width 384" becomes "10 04 08, width 384" while a false result stays as "false
     * <- ...".
     */
    private fun results(lines: List<String>) = lines.joinToString("|") { it.substringAfter("= ").removePrefix("true <- ") }

    @Test
    fun parcels() = assertEquals("7 true|true 42|true|2|IllegalArgumentException: APIs must not be " +
        "empty.|404|IllegalArgumentException: Provided message must not be empty.",
        LibraryExamples.parcels(context).joinToString("|") { it.substringAfter(": ") })

    @Test
    fun transport() {
        val lines = LibraryExamples.transport(context)
        assertEquals("transport events encoding json payload {\"id\":1} code 5", lines[1])
    }

    @Test
    fun fileio() = assertEquals(listOf("copyStream: 10000 bytes, same: true", "a.txt -> b.txt: exists", "c.log"),
        LibraryExamples.fileio())

    @Test
    fun thermalPrinter() = assertEquals("1B 4A FF|1B 40|1D 0C|1D 76 30 00 02 00 " +
        "02 00 FF 00 00 FF|53 45 4C 46 54 45 53 54 0D 0A", results(LibraryExamples.PrinterJobs().thermal()))

    @Test
    fun rasterPrinter() = assertEquals("10 04 08, width 384|10 22 00 02 00 02 00 04 00 FF 00 00 FF|" +
        "10 22 01 30 00 20 00 14 00 28 91 FB FF 7F 14 8C 82 51 30 0A 46 C1 48 04 ... 29 bytes|" +
        "10 22 02 01 00 01 00 01 00 80", results(LibraryExamples.PrinterJobs().raster()))

    @Test
    fun printerSettings() = assertEquals("10 21 02 01 00 FF|10 21 06 02 00 2C 01|10 21 07 " +
        "01 00 05|10 21 05 02 00 02 01|10 21 08 01 00 01|10 21 08 01 00 00",
        results(LibraryExamples.PrinterJobs().settings()))

    @Test
    fun printerStatus2() = assertEquals("384 dots 203 dpi functions [0, 2, 8] <- 10 04 08|[1, 2, 3, 4] <- 10 04 09 10 00|" +
        "10 02 03 4C 05 00 42 6F 78 20 41 10 02 00 53|10 0C 08 2C 01 02 00|10 02 00 53",
        results(LibraryExamples.PrinterJobs().status()))

    @Test
    fun logManager() {
        // Drop what earlier tests of this process left in the buffer; one line waits before the example's six.
        Logger.init(context)
        // Drains every owner's buffer on the primary executor and waits, so that only lines from
        // this test remain.
        ExecutorHolder.getPrimary().submit { LogManager.initializedOwners.forEach { it.drainBuffer() } }.get()
        Logger.debug("Test", "line 0")
        val lines = LibraryExamples.PrinterJobs().log()
        // The name follows the yyyyMMdd_HH pattern that logRotationAndBuffering builds.
        assertTrue(lines[0].matches(Regex("printer/\\d{8}_\\d\\d.log:")))
        assertTrue(lines.any { it.endsWith("--Example: line 1") })
        // Seven lines were appended since the drain, and one stays buffered.
        assertEquals("1 lines wait in the buffer", lines.last())
    }

    @Test
    fun safeParcelFieldNumbers() {
        // LevelParcelable writes field 1 as the int and field 2 as the boolean, in that order,
        // after the object header.
        val out = Parcel.obtain().apply { LevelParcelable(9, true).writeToParcel(this, 0); setDataPosition(0) }
        R.validateObjectHeader(out)
        var h = R.readHeader(out)
        assertEquals(1 to 9, R.getFieldId(h) to R.readInt(out, h))
        h = R.readHeader(out)
        assertEquals(2 to true, R.getFieldId(h) to R.readBoolean(out, h))
        // Readers go by field number, skip unknown fields and keep defaults for absent ones.
        fun parcel(write: (Parcel) -> Unit) = Parcel.obtain().apply {
            // The header is opened and closed around the writes so that the reader sees a valid
            // object header with its length.
            val start = W.beginObjectHeader(this)
            write(this)
            W.finishObjectHeader(this, start)
            setDataPosition(0)
        }
        val status = StatusParcelable.CREATOR.createFromParcel(parcel {
            // Field 2 comes before field 1 and field 9 is unknown, yet the reader still gets
            // enabled true and count 7.
            W.writeInt(it, 2, 7); W.writeInt(it, 9, 99); W.writeBoolean(it, 1, true)
        })
        assertEquals(true to 7, status.enabled to status.count)
        // With field 2 absent, verbose keeps its default, false.
        assertFalse(LevelParcelable.CREATOR.createFromParcel(parcel { W.writeInt(it, 1, 4) }).verbose)
        assertNull(PendingIntentParcelable.CREATOR.createFromParcel(parcel { W.writeInt(it, 2, 1) }).pendingIntent)
    }

    @Test
    fun destinationWithoutEncodingsRefusesJson() {
        // initialize again: TransportRuntime must be set up before getInstance in each test.
        TransportRuntime.initialize(context)
        // A destination naming no encodings takes "proto" only.
        val creator = TransportRuntime.getInstance().createTransportFactory(object : Destination {
            override fun getName() = "plain"
            override fun getExtras() = byteArrayOf(1)
        })
        val same = Transformer<ByteArray, ByteArray> { it }
        assertThrows(IllegalArgumentException::class.java) { creator.createTransport("t", null, Encoding.of("json"), same) }
    }

    @Test
    fun printerStatusBytes() {
        val p = LibraryExamples.PrinterJobs()
        // A reply for another label or with a non-zero status byte fails.
        assertEquals("false <- 10 02 03 4C 01 00 41|false <- 10 02 03 4C 01 00 41|false <- 10 02 00 53|false <- 10 22 " +
            "03 01 00 01 00 01 00 00", results(listOf(p.talk("", bytes(16, 2, 4, 76, 0)) { p.status.printLabel(3, "A") },
            p.talk("", bytes(16, 2, 3, 76, 1)) { p.status.printLabel(3, "A") },
            p.talk("", bytes(16, 2, 0, 83, 1)) { p.status.checkPrinterStatus() },
            p.talk("", bytes(0x21)) { p.raster.sendRasterBlock(true, 1, 1, true, bytes(0)) })))
        // An info reply without its echo byte leaves the default width.
        p.talk("", bytes(9, 0, 0, 0, 0, 0, 0, 0)) { p.raster.readMaxWidth(p.status) }
        assertEquals(576, p.raster.maxPrintWidth)
        // A wrong ack of a sync chunk stops the print: the second chunk is not sent.
        assertEquals(" = false <- 10 22 02 48 00 20 00 00 09 FF" + " 00".repeat(14) + " ... 2313 bytes",
            p.talk("", bytes(0x21)) { p.raster.printBitmap(bitmap(576, 33), false, true, "") })
    }

    @Test
    fun logRotationAndBuffering() {
        val owner = LogOwner("T", "logs", 1, 1)
        // The owner signals on the sixth append, and draining returns all six entries.
        repeat(5) { assertFalse(owner.appendBuffer("x")) }
        assertTrue(owner.appendBuffer("x"))
        assertEquals("xxxxxx", owner.drainBuffer())
        // One string longer than 8192 characters signals at once.
        assertTrue(owner.appendBuffer("y".repeat(8193)))
        // Registered before the file lookup, which reads StatFs.
        ShadowStatFs.registerStats("/", 9999, 9999, 9999)
        owner.dir = File(context.filesDir, "logs").apply { mkdirs() }
        // Only the newest log is kept; one older than maxHours is not reused, one of this hour is.
        val old = File(owner.dir, "20200101_00.log").apply { createNewFile(); setLastModified(1000) }
        val other = File(owner.dir, "a.txt").apply { createNewFile() }
        // The name is built from the current time as yyyyMMdd_HH.log.
        assertEquals("%tY%<tm%<td_%<tH.log".format(System.currentTimeMillis()), owner.getCurrentFile().name)
        // A second owner on the same directory reuses this hour's file.
        assertEquals(owner.currentFile, LogOwner("T", "logs", 1, 1).apply { dir = owner.dir }.getCurrentFile())
        // The old log is deleted, while a.txt, not being a log, is kept.
        assertEquals(false to true, old.exists() to other.exists())
    }
}
