package examples

import android.os.SystemClock
import examples.LibraryExamples.Companion.parcels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transport.core.TransportContext
import transport.core.TransportRuntime

/** Asserts what each job of [LibraryExamples] computes. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun parcelAndException() = assertEquals(listOf(
        "LevelParcelable(7, true) read back: level=7 verbose=true",
        "StatusParcelable(true, 42) read back: enabled=true count=42",
        "PendingIntentParcelable read back: same intent=true",
        "ApiRequest built: apis=2 executor=null",
        "ApiRequest(empty list): IllegalArgumentException: APIs must not be empty.",
        "ValidationException code: 404",
        "ValidationException(\"\"): IllegalArgumentException: Provided message must not be empty."),
        parcels(context))

    @Test
    fun transport() {
        val before = System.currentTimeMillis()
        val lines = LibraryExamples.transport(context)
        val event = TransportRuntime.instance.schedulingConfig
            .loadBatch(TransportContext("labels-backend", null, 2)).last()
        assertTrue(event.eventMillis in before..System.currentTimeMillis())
        assertEquals(SystemClock.elapsedRealtime(), event.uptimeMillis)
        assertEquals("transport=label-events encoding=json payload={\"id\":1} code=5", lines[1])
        assertTrue(lines[2].startsWith("proto transport: IllegalArgumentException"))
    }

    @Test
    fun fileio() = assertEquals(listOf("copyStream: count=10000 same bytes=true",
        "FileOperationException: a.txt -> b.txt: exists", "FileAccessException: c.log"),
        LibraryExamples.fileio())
}
