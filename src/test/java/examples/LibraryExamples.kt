package examples

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.graphics.Bitmap
import android.graphics.Color
import api.BluetoothApi
import app.printer.ExecutorHolder
import app.printer.LogManager
import app.printer.Logger
import app.printer.PrinterSettings
import app.printer.RasterPrinter
import app.printer.ThermalPrinter
import app.exception.ValidationException
import app.parcel.ApiRequest
import app.parcel.LevelParcelable
import app.parcel.PendingIntentParcelable
import app.parcel.StatusParcelable
import com.google.android.gms.common.api.OptionalModuleApi
import fileio.FileAccessException
import fileio.FileOperationException
import fileio.StreamUtils
import harness.DartSide
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import transport.Encoding
import transport.Event
import transport.Transformer
import transport.core.EncodedDestination
import transport.core.TransportContext
import transport.core.TransportRuntime
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Runs each job of the library code the app carries and prints its results; the printer is
 * Robolectric's RFCOMM socket behind api.BluetoothApi, answered by the test harness.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExamples {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        for ((job, lines) in listOf("app.parcel, app.exception" to parcels(context),
            "transport.core" to transport(context), "fileio" to fileio()) + printer()) {
            println("== $job")
            lines.forEach { println("   $it") }
        }
    }

    companion object {
        /** The harness (MainActivity, the printer's end of the socket) and the port, connected. */
        fun connect(): Pair<DartSide, BluetoothApi> {
            val dart = DartSide()
            val port = BluetoothApi.getInstance(dart.activity)
            check(port.connect("00:11:22:33:44:55"))
            val files = dart.activity.getExternalFilesDir(null)!!
            ShadowStatFs.registerStats(files, 100000, 100000, 100000)
            return dart to port
        }

        /** One thread does all calls: a pipe refuses bytes once the thread that read it has ended. */
        private val worker = Executors.newSingleThreadExecutor()

        /** [call]'s result, the printer answering each command with the next of [replies]. */
        fun DartSide.talk(vararg replies: ByteArray, call: () -> Any?): String {
            val task = worker.submit(Callable(call))
            var got = replies.fold(byteArrayOf()) { got, reply -> (got + received()).also { answer(reply) } }
            got += received()
            val hex = got.take(24).joinToString(" ") { "%02X".format(it) }
            return "${task.get()} <- " + if (got.size > 24) "$hex ... (${got.size} bytes)" else hex
        }

        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

        /** Two rows of 16 dots: the left half of row 0 and the right half of row 1 black. */
        fun bitmap(width: Int = 16, rows: Int = 2, all: Boolean = false): Bitmap =
            Bitmap.createBitmap(width, rows, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until width) for (y in 0 until rows)
                    if (all || (x < 8) == (y == 0)) setPixel(x, y, Color.BLACK)
            }

        fun printer(): List<Pair<String, List<String>>> {
            val (dart, port) = connect()
            val thermal = ThermalPrinter(port)
            val raster = RasterPrinter(port)
            val settings = PrinterSettings(port)
            val status = settings.statusCommands
            val info = bytes(8, 0x80, 1, 203, 0, 5, 1, 0)
            return listOf("ThermalPrinter" to listOf(
                "feedPaper(300) = " + dart.talk { thermal.feedPaper(300) },
                "initPrinter = " + dart.talk { thermal.initPrinter() },
                "clearBuffer = " + dart.talk { thermal.clearBuffer() },
                "printBitmap = " + dart.talk { thermal.printBitmap(bitmap()) },
                "sendCommand = " + dart.talk { thermal.sendCommand("SELFTEST\r\n".toByteArray()) }),
            "RasterPrinter" to listOf(
                "readMaxWidth = " + dart.talk(info) { raster.readMaxWidth(status) } + ", width " + raster.maxPrintWidth,
                "printBitmap raw = " + dart.talk { raster.printBitmap(bitmap(), true, false, "sn") },
                "printBitmap zipped = " + dart.talk { raster.printBitmap(bitmap(384, 32, true), true, false, "sn") },
                "sendRasterBlock sync = " + dart.talk(bytes(0x22)) { raster.sendRasterBlock(false, 1, 1, true, bytes(0x80)) }),
            "PrinterSettings" to listOf(
                "setDensity(true, 300) = " + dart.talk { settings.setDensity(true, 300) },
                "setSpeed(300) = " + dart.talk { settings.setSpeed(300) },
                "setLevel(5) = " + dart.talk { settings.setLevel(5) },
                "setContrast(258) = " + dart.talk { settings.setContrast(258) },
                "enableFeature = " + dart.talk { settings.enableFeature() },
                "disableFeature = " + dart.talk { settings.disableFeature() }),
            "PrinterStatus2" to listOf(
                "readInfo = " + dart.talk(info) { status.readInfo().run { "width $maxPrintWidth dpi $dpi functions $supportedFunctions" } },
                "readBlock(4) = " + dart.talk(bytes(9, 0, 1, 2, 3, 4)) { status.readBlock(4).data.toList() },
                "printLabel(3, \"Box A\") = " + dart.talk(bytes(16, 2, 3, 76, 0), bytes(16, 2, 0, 83, 0)) { status.printLabel(3, "Box A") },
                "setPosition(8, 300, 2) = " + dart.talk(bytes(16, 12, 0)) { status.setPosition(8, 300, 2) },
                "checkPrinterStatus = " + dart.talk(bytes(16, 2, 0, 83, 0)) { status.checkPrinterStatus() }),
            "LogManager" to log())
        }

        /** Logger's lines, as LogManager wrote them to the log file in app storage. */
        fun log(): List<String> {
            val drain = { ExecutorHolder.getPrimary().submit { null }.get() }
            Logger.debug("Example", "starts the log")
            drain()
            for (i in 1..6) Logger.debug("Example", "line $i")
            drain()
            val file = LogManager.initializedOWners.first { it.name == "printer" }.currentFile
            return listOf("${file.parentFile!!.name}/${file.name}:") +
                file.readLines().filter { "Example" in it }.map { it.substringAfter("--") }
        }

        /** The value's result, or the exception it throws. */
        fun attempt(block: () -> Any?): String =
            try { "${block()}" } catch (e: Exception) { "${e.javaClass.simpleName}: ${e.message}" }

        /** [value] written to a Parcel and read back by [creator]. */
        fun <T> parcelled(value: Parcelable, creator: Parcelable.Creator<T>): T {
            val parcel = Parcel.obtain()
            value.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel).also { parcel.recycle() }
        }

        fun parcels(context: Context): List<String> {
            val level = parcelled(LevelParcelable(7, true), LevelParcelable.CREATOR)
            val status = parcelled(StatusParcelable(true, 42), StatusParcelable.CREATOR)
            val intent = PendingIntent.getActivity(context, 3, Intent("print"), PendingIntent.FLAG_IMMUTABLE)
            val read = parcelled(PendingIntentParcelable(intent), PendingIntentParcelable.CREATOR)
            val api = OptionalModuleApi { emptyArray() }
            val request = ApiRequest.builder().addApi(api).addApi(api).build()
            return listOf(
                "LevelParcelable(7, true) read back: level=${level.level} verbose=${level.verbose}",
                "StatusParcelable(true, 42) read back: enabled=${status.enabled} count=${status.count}",
                "PendingIntentParcelable read back: same intent=${read.pendingIntent == intent}",
                "ApiRequest built: apis=${request.apis.size} executor=${request.executor}",
                "ApiRequest(empty list): " + attempt { ApiRequest(emptyList<Any>(), null, null, false, null) },
                "ValidationException code: " + ValidationException("Label not found", 404).code,
                "ValidationException(\"\"): " + attempt { ValidationException("", 1) })
        }

        fun transport(context: Context): List<String> {
            TransportRuntime.initialize(context)
            val destination = object : EncodedDestination {
                override fun getName() = "labels-backend"
                override fun getExtras(): ByteArray? = null
                override fun getSupportedEncodings() = setOf(Encoding.of("json"))
            }
            val creator = TransportRuntime.getInstance().createTransportFactory(destination)
            val toBytes = Transformer<String, ByteArray> { it.toByteArray() }
            creator.createTransport("label-events", String::class.java, Encoding.of("json"), toBytes)
                .publish(Event(5, "{\"id\":1}", 2))
            val store = TransportRuntime.instance.schedulingConfig
            val e = store.loadBatch(TransportContext("labels-backend", null, 2)).last()
            return listOf(
                "scheduled at priority 2: eventMillis=${e.eventMillis} uptimeMillis=${e.uptimeMillis}",
                "transport=${e.transportName} encoding=${e.encodedPayload.encoding.name} " +
                    "payload=${String(e.encodedPayload.bytes)} code=${e.code}",
                "proto transport: " + attempt {
                    creator.createTransport("x", String::class.java, Encoding.of("proto"), toBytes)
                })
        }

        fun fileio(): List<String> {
            val data = ByteArray(10000) { it.toByte() }
            val out = ByteArrayOutputStream()
            val count = StreamUtils.copyStream(ByteArrayInputStream(data), out, 4096)
            return listOf(
                "copyStream: count=$count same bytes=${out.toByteArray().contentEquals(data)}",
                "FileOperationException: " + FileOperationException(File("a.txt"), File("b.txt"), "exists").message,
                "FileAccessException: " + FileAccessException(File("c.log"), null, null).message)
        }
    }
}
