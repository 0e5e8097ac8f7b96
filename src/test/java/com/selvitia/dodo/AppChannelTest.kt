/*
 * Drives the app channel through a DartSide harness under Robolectric, covering method calls on
 * "dodoPrint/appChannel", share, view and picker intents, and the import events that come back on
 * "dodoPrint/appEventChannel". Each temp file holds its own name as text, so an imported copy's
 * content shows which file it came from.
 */
package com.selvitia.dodo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.selvitia.dodo.channel.SharedFile.Companion.TYPE_FILE
import com.selvitia.dodo.channel.SharedFile.Companion.TYPE_FONT
import com.selvitia.dodo.channel.SharedFile.Companion.TYPE_IMAGE
import harness.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    private val app = "dodoPrint/appChannel"

    private fun file(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(name) }

    /**
     * Passes a 200 ms timeout to the harness call.
     */
    private fun send(d: DartSide, method: String, args: Any? = null) = d.call(app, method, args, timeoutMs = 200)

    private fun appEvents(d: DartSide) = d.events.filter { it.first == "dodoPrint/appEventChannel" }.map { it.second }

    /**
     * Passes when exactly one app event arrived with code 0 and the given type. Its copies'
     * contents must match texts in order, and every path must lie inside the activity's filesDir.
     */
    private fun imported(d: DartSide, type: Int, vararg texts: String) {
        val event = appEvents(d).single() as Map<*, *>
        assertEquals(0, event["code"]); assertEquals(type, event["type"])
        assertEquals(texts.toList(), (event["paths"] as List<*>).map { File(it as String).readText() })
        (event["paths"] as List<*>).forEach { assert((it as String).startsWith(d.activity.filesDir.path)) }
    }

    @Test
    fun sharedFileIsHeldUntilMainPageInitAndReportedByIsShareOpen() {
        val png = file("a.png")
        val d = DartSide(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)))
        assertNull(send(d, "umInit"))
        // Gives code 0 here, with a share intent waiting; without one, the view test gets code 1.
        assertEquals(mapOf("code" to 0), d.call(app, "isShareOpen"))
        // Nothing is sent before mainPageInit; the held share is imported only after it.
        assertEquals(emptyList<Any?>(), appEvents(d))
        assertNull(send(d, "mainPageInit"))
        imported(d, TYPE_IMAGE, "a.png")
    }

    @Test
    fun sendMultipleCopiesEveryFileTypedByMimeTypeElseExtension() {
        val d = DartSide()
        send(d, "mainPageInit")
        for ((type, mime, names) in listOf(Triple(TYPE_FONT, "*/*", listOf("b.ttf", "c.OTF")),
            Triple(TYPE_IMAGE, null, listOf("k.PNG")), Triple(TYPE_IMAGE, "image/jpeg", listOf("h")),
            Triple(TYPE_FONT, "font/ttf", listOf("i.bin")), Triple(TYPE_FILE, null, listOf("f.png", "g.ttf")))) {
            // Cleared each round, so single() in imported sees only this round's event.
            d.events.clear()
            val uris = ArrayList(names.map { Uri.fromFile(file(it)) })
            d.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType(mime).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
            imported(d, type, *names.toTypedArray())
        }
    }

    @Test
    fun viewIntentAfterMainPageInitIsSentAtOnce() {
        val d = DartSide()
        assertEquals(mapOf("code" to 1), d.call(app, "isShareOpen"))
        send(d, "mainPageInit")
        d.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file("d.txt"))))
        imported(d, TYPE_FILE, "d.txt")
    }

    @Test
    fun pickFileStartsThePickerAndImportsItsAnswer() {
        val d = DartSide()
        send(d, "mainPageInit")
        assertNull(send(d, "PickFile"))
        // The picker intent is started for a result, so it is read with
        // peekNextStartedActivityForResult.
        val started = shadowOf(d.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals(1, started.requestCode)
        assert(d.pick(file("e.jpg")))
        imported(d, TYPE_IMAGE, "e.jpg")
    }

    @Test
    fun failedReadOrCopyIsSentAsNonZeroCode() {
        val d = DartSide()
        send(d, "mainPageInit")
        // A file that does not exist gives code 1.
        d.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File("/no/such.png"))))
        // A directory at the copy's target path makes the copy fail and gives code 2. Both
        // failures still send events, in order.
        File(d.activity.filesDir, "import/j.png").mkdirs() // the copy's target cannot be written
        d.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("j.png"))))
        assertEquals(listOf(mapOf("code" to 1), mapOf("code" to 2)), appEvents(d))
    }

    @Test
    fun settingsScreensAndWebPage() {
        val d = DartSide()
        val shadow = shadowOf(d.activity)
        assertNull(send(d, "AppDetails"))
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            // Both settings screens carry com.selvitia.mxy in the package: URI.
            assertEquals("package:com.selvitia.mxy", it.dataString)
        }
        assertNull(send(d, "ManageExternalStorage"))
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, it.action)
            assertEquals("package:com.selvitia.mxy", it.dataString)
        }
        send(d, "launchWeb", mapOf("url" to "https://example.org/a"))
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.org/a", it.dataString)
        }
        // With no url, launchWeb answers null and starts no activity.
        assertNull(send(d, "launchWeb", emptyMap<String, Any>()))
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun ignoringBatteryOptimizationsIsReadEachCall() {
        val d = DartSide()
        // The value is read again on each call, so the answer changes once the shadow PowerManager
        // reports the package as ignoring optimizations.
        assertEquals(mapOf("data" to false), d.call(app, "IgnoringBatteryOptimizations"))
        val pm = d.activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIgnoringBatteryOptimizations(d.activity.packageName, true)
        assertEquals(mapOf("data" to true), d.call(app, "IgnoringBatteryOptimizations"))
    }

    @Test
    fun binaryStringRoundTripAndBadBytes() {
        val d = DartSide()
        val bytes = (d.call(app, "string2Binary", mapOf("data" to "标签 label")) as Map<*, *>)["data"]
        // Text with CJK characters and a space comes back unchanged from its bytes.
        assertEquals(mapOf("data" to "标签 label"), d.call(app, "binary2String", mapOf("data" to bytes)))
        val empty = mapOf("data" to "")
        // Bytes that do not form a string, a null argument and a serialized Integer all give empty
        // data rather than an error.
        assertEquals(empty, d.call(app, "binary2String", mapOf("data" to byteArrayOf(1, 2, 3))))
        assertEquals(empty, d.call(app, "binary2String", null))
        // This is the Java-serialized Integer 42, not a String.
        val other = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(42) } }.toByteArray()
        assertEquals(empty, d.call(app, "binary2String", mapOf("data" to other)))
    }
}
