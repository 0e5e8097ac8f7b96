package launcher

import android.content.Intent
import android.net.Uri
import harness.DartSide
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLConnection

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side from a file of calls,
 * `-Dcalls=FILE` (optional `-Dshare=FILE` shares a file into the app at launch, `-Dpick=FILE`
 * answers the file picker). One line a call: `channel method {json arguments}`; a string argument
 * `@path` is sent as that file's bytes. More lines drive the printer: `device ADDRESS NAME` names
 * a device that refuses pairing, `bonded ADDRESS NAME` one paired already, `pairs ADDRESS NAME` one
 * that pairs when the app asks, `ble ADDRESS NAME` a BLE printer; `answer HEX` makes the printer
 * send those bytes now, `reply HEX` once it has received the next call's request. Prints each
 * reply, each event and, in hex, what the printer received.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: return println("no -Dcalls=FILE given"))
        val share = System.getProperty("share")?.let { File(it) }
        val pick = System.getProperty("pick")?.let { File(it) }
        val intent = share?.let {
            Intent(Intent.ACTION_SEND).setType(mimeType(it)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(it))
        }
        val dart = DartSide(intent)
        var shown = 0
        var reply: ByteArray? = null
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val parts = line.split(Regex("\\s+"), 3)
            when (parts[0]) {
                "device" -> dart.printer(parts[1], name(parts), bonded = false)
                "bonded" -> dart.printer(parts[1], name(parts))
                "pairs" -> dart.printer(parts[1], name(parts), bonded = false, pairs = true)
                "ble" -> dart.blePrinter(parts[1], name(parts))
                "answer" -> dart.answer(hexBytes(parts[1]))
                "reply" -> reply = hexBytes(parts[1])
                else -> {
                    val args = parts.getOrNull(2)?.let { toValue(JSONObject(it), calls.parentFile) }
                    println("> $line")
                    println("< ${show(dart.call(parts[0], parts[1], args, reply))}")
                    reply = null
                    if (pick != null && dart.pick(pick)) println("picked $pick")
                    val started = shadowOf(dart.activity.application).nextStartedActivity
                    if (started != null) println("started $started")
                }
            }
            val received = dart.received()
            if (received.isNotEmpty()) println("printer received ${received.size} bytes: ${hex(received)}")
            while (shown < dart.events.size) {
                val (channel, event) = dart.events[shown++]
                println("event $channel $event")
            }
        }
    }

    private fun name(parts: List<String>) = parts.getOrElse(2) { "Printer" }

    private fun toValue(value: Any?, base: File?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it), base) }
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it), base) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@")) path(value.substring(1), base).readBytes() else value
        else -> value
    }

    private fun path(name: String, base: File?) = File(name).let { if (it.isAbsolute) it else File(base, name) }

    private fun mimeType(file: File): String = URLConnection.guessContentTypeFromName(file.name) ?: "*/*"

    /** A reply as Dart would see it, with byte arrays in hex. */
    private fun show(value: Any?): String = when (value) {
        is ByteArray -> "bytes(${hex(value)})"
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
        is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
        else -> value.toString()
    }

    private fun hexBytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
