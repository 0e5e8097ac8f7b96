/*
 * Runs each job of the app's library code under Robolectric and prints what it computes, one block
 * per package or class. The companion holds the jobs that need no printer (parcel round trips, a
 * transport publish read back from the event store, a stream copy and exception messages) and the
 * byte and bitmap helpers. PrinterJobs connects BluetoothApi to the DartSide harness and runs each
 * printer command on the single worker thread, while the calling thread plays the printer: it
 * waits for the command's bytes, sends the reply and reports the bytes it got. LibraryTest calls
 * these same functions and compares their lines.
 */
package examples

import android.app.PendingIntent
import android.content.*
import android.graphics.*
import android.os.*
import api.BluetoothApi
import app.exception.ValidationException
import app.parcel.*
import app.printer.*
import com.google.android.gms.common.api.OptionalModuleApi
import fileio.*
import harness.DartSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import transport.*
import transport.core.*
import java.io.*
import java.util.concurrent.*

/** Prints what each job of the library code the app carries computes. */
@RunWith(RobolectricTestRunner::class)
class LibraryExamples {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // One PrinterJobs, so one DartSide and one connection, serves all five printer jobs here.
        val p = PrinterJobs()
        // mapOf keeps insertion order, so the blocks print in this order; every job runs while the
        // map is built, before anything prints.
        mapOf("app.parcel, app.exception" to parcels(context), "transport.core" to transport(context),
            "fileio" to fileio(), "ThermalPrinter" to p.thermal(), "RasterPrinter" to p.raster(),
            "PrinterSettings" to p.settings(), "PrinterStatus2" to p.status(), "LogManager" to p.log())
            .forEach { (job, lines) -> println("== $job\n   " + lines.joinToString("\n   ")) }
    }

    companion object {
        /**
         * Catches Exception only, so a job that throws still yields a line such as
         * "IllegalArgumentException: APIs must not be empty.".
         */
        fun attempt(block: () -> Any?) =
            try { "${block()}" } catch (e: Exception) { "${e.javaClass.simpleName}: ${e.message}" }

        /**
         * Writing leaves the data position at the end, so it is rewound to 0 before the creator
         * reads; the Parcel is recycled only after the object has been read out of it.
         */
        fun <T> parcelled(value: Parcelable, creator: Parcelable.Creator<T>): T = Parcel.obtain().run {
            value.writeToParcel(this, 0)
            setDataPosition(0)
            creator.createFromParcel(this).also { recycle() }
        }

        fun parcels(context: Context): List<String> {
            val level = parcelled(LevelParcelable(7, true), LevelParcelable.CREATOR)
            val status = parcelled(StatusParcelable(true, 42), StatusParcelable.CREATOR)
            val intent = PendingIntent.getActivity(context, 3, Intent("print"), PendingIntent.FLAG_IMMUTABLE)
            // The same SAM instance is added twice below; LibraryTest expects the request to hold
            // 2 APIs, so duplicates are kept.
            val api = OptionalModuleApi { emptyArray() }
            return listOf("LevelParcelable(7, true): ${level.level} ${level.verbose}",
                "StatusParcelable(true, 42): ${status.enabled} ${status.count}",
                "PendingIntentParcelable, same intent: " +
                    (parcelled(PendingIntentParcelable(intent), PendingIntentParcelable.CREATOR).pendingIntent == intent),
                "ApiRequest of 2 APIs: " + ApiRequest.builder().addApi(api).addApi(api).build().apis.size,
                "ApiRequest of none: " + attempt { ApiRequest(listOf<Any>(), null, null, false, null) },
                "ValidationException code: " + ValidationException("Label not found", 404).code,
                "ValidationException(\"\"): " + attempt { ValidationException("", 1) })
        }

        fun transport(context: Context): List<String> {
            // initialize must come before getInstance.
            TransportRuntime.initialize(context)
            val creator = TransportRuntime.getInstance().createTransportFactory(object : EncodedDestination {
                override fun getName() = "labels"
                override fun getExtras() = null
                override fun getSupportedEncodings() = setOf(Encoding.of("json"))
            })
            val toBytes = Transformer<String, ByteArray> { it.toByteArray() }
            // The event is published under the name "events" and is read back from the store under
            // the destination name "labels".
            creator.createTransport("events", String::class.java, Encoding.of("json"), toBytes)
                .publish(Event(5, "{\"id\":1}", 2))
            // last() throws NoSuchElementException if the batch is empty.
            val e = TransportRuntime.instance.eventStore.loadBatch(TransportContext("labels", null, 2)).last()
            return listOf("scheduled: eventMillis ${e.eventMillis} uptimeMillis ${e.uptimeMillis}",
                "transport ${e.transportName} encoding ${e.encodedPayload.encoding.name} " +
                    "payload ${String(e.encodedPayload.bytes)} code ${e.code}",
                "proto transport: " + attempt { creator.createTransport("x", null, Encoding.of("proto"), toBytes) })
        }

        fun fileio(): List<String?> {
            // toByte keeps the low 8 bits, so the values run 0..127, -128..-1 and repeat; 10000 is
            // not a multiple of 4096, so the copy ends on a partial block.
            val data = ByteArray(10000) { it.toByte() }
            val out = ByteArrayOutputStream()
            return listOf("copyStream: " + StreamUtils.copyStream(ByteArrayInputStream(data), out, 4096) +
                " bytes, same: " + out.toByteArray().contentEquals(data),
                FileOperationException(File("a.txt"), File("b.txt"), "exists").message,
                FileAccessException(File("c.log"), null, null).message)
        }

        /**
         * Lets byte values above 127 be written as Ints, e.g. 0x80 or 203, which toByte wraps to
         * -128 and -53.
         */
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

        /** Black: the left half of row 0 and the right half of row 1, or all. */
        fun bitmap(width: Int = 16, rows: Int = 2, all: Boolean = false): Bitmap =
            Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888).apply {
                // For width 16 this packs to FF 00 for row 0 and 00 FF for row 1, the bytes
                // LibraryTest expects after each bitmap header.
                for (x in 0 until width) for (y in 0 until rows) if (all || (x < 8) == (y == 0)) setPixel(x, y, Color.BLACK)
            }

        /** One thread for all calls: a pipe fails once the thread that read it has ended. */
        val worker = Executors.newSingleThreadExecutor()
    }

    /** app.printer over api.BluetoothApi; the harness plays the printer on Robolectric's socket. */
    class PrinterJobs {
        val dart = DartSide()
        /**
         * check throws IllegalStateException if connect returns false, so no job runs on a dead
         * port.
         */
        val port = BluetoothApi.getInstance(dart.activity).apply { check(connect("00:11:22:33:44:55")) }
        val thermal = ThermalPrinter(port)
        val raster = RasterPrinter(port)
        val settings = PrinterSettings(port)
        val status = settings.statusCommands
        /**
         * The first byte, 8, echoes the third byte of the 10 04 08 command; LibraryTest expects
         * this reply to give 384 dots, 203 dpi and functions [0, 2, 8].
         */
        val info = bytes(8, 0x80, 1, 203, 0, 5, 1, 0)

        /**
         * Makes StatFs report these block counts for paths under "/".
         */
        init { ShadowStatFs.registerStats("/", 9999, 9999, 9999) }

        /** "[job] = result <- bytes the printer got"; it answers each command with the next of [replies]. */
        fun talk(job: String, vararg replies: ByteArray, call: () -> Any?): String {
            // The call runs on the worker so that this thread is free to read the command and
            // answer it; the worker stays the same thread across calls.
            val task = worker.submit(Callable(call))
            var got = byteArrayOf()
            for (reply in replies) {
                val before = got.size
                // received() clears what it returns, so the loop waits until this command's first
                // bytes arrive; answering earlier could let the reply be read before the command
                // is sent.
                while (got.size == before) got += dart.received()
                dart.answer(reply)
            }
            // Waits for the call; if it threw, get throws ExecutionException and the whole talk
            // fails.
            val result = task.get()
            // Picks up bytes sent after the last reply, or all of them when there were no replies.
            got += dart.received()
            // Only the first 24 bytes are shown; a longer send ends with the total, e.g. "... 29
            // bytes".
            val hex = got.take(24).joinToString(" ") { "%02X".format(it) }
            return "$job = $result <- " + if (got.size > 24) "$hex ... ${got.size} bytes" else hex
        }

        /**
         * LibraryTest expects feedPaper(300) to send 1B 4A FF, with a single FF for 300.
         */
        fun thermal() = listOf(talk("feedPaper(300)") { thermal.feedPaper(300) },
            talk("initPrinter") { thermal.initPrinter() }, talk("clearBuffer") { thermal.clearBuffer() },
            talk("printBitmap") { thermal.printBitmap(bitmap()) },
            talk("sendCommand") { thermal.sendCommand("SELFTEST\r\n".toByteArray()) })

        /**
         * maxPrintWidth is read after talk returns, so readMaxWidth has finished; the sync block's
         * reply 0x22 is the one LibraryTest expects to be accepted.
         */
        fun raster() = listOf(talk("readMaxWidth", info) { raster.readMaxWidth(status) } + ", width " + raster.maxPrintWidth,
            talk("printBitmap raw") { raster.printBitmap(bitmap(), true, false, "sn") },
            talk("printBitmap zipped") { raster.printBitmap(bitmap(384, 32, true), true, false, "sn") },
            talk("sendRasterBlock sync", bytes(0x22)) { raster.sendRasterBlock(false, 1, 1, true, bytes(0x80)) })

        /**
         * Two-byte values go low byte first, e.g. setContrast(258) sends 02 01 because 258 is
         * 0x0102, and setSpeed(300) sends 2C 01.
         */
        fun settings() = listOf(talk("setDensity(true, 300)") { settings.setDensity(true, 300) },
            talk("setSpeed(300)") { settings.setSpeed(300) }, talk("setLevel(5)") { settings.setLevel(5) },
            talk("setContrast(258)") { settings.setContrast(258) },
            talk("enableFeature") { settings.enableFeature() }, talk("disableFeature") { settings.disableFeature() })

        /**
         * printLabel gets two replies, one for the label command and one for the status check it
         * sends after it.
         */
        fun status() = listOf(
            talk("readInfo", info) { status.readInfo().run { "$maxPrintWidth dots $dpi dpi functions $supportedFunctions" } },
            talk("readBlock(16)", bytes(9, 0, 1, 2, 3, 4)) { status.readBlock(16).data.toList() },
            talk("printLabel(3, Box A)", bytes(16, 2, 3, 76, 0), bytes(16, 2, 0, 83, 0)) { status.printLabel(3, "Box A") },
            talk("setPosition(8, 300, 2)", bytes(16, 12, 0)) { status.setPosition(8, 300, 2) },
            talk("checkPrinterStatus", bytes(16, 2, 0, 83, 0)) { status.checkPrinterStatus() })

        /** Logger's lines in LogManager's log file in app storage. */
        fun log(): List<String> {
            // Submits a no-op to ExecutorHolder's primary executor and waits for it, so logging
            // work queued there before it gets its turn before the file is read.
            val drain = { ExecutorHolder.getPrimary().submit { null }.get() }
            Logger.init(RuntimeEnvironment.getApplication())
            drain()
            for (i in 1..6) Logger.debug("Example", "line $i")
            drain()
            // first throws NoSuchElementException if no owner is named "printer".
            val owner = LogManager.initializedOwners.first { it.name == "printer" }
            // substringAfter drops each line's prefix up to its first "--".
            return listOf(owner.currentFile.run { "${parentFile!!.name}/$name:" }) +
                owner.currentFile.readLines().filter { "Example" in it }.map { it.substringAfter("--") } +
                "${owner.bufferCount} lines wait in the buffer"
        }
    }
}
