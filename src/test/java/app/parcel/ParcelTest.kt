package app.parcel

import android.os.Parcel
import app.exception.ValidationException
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader as R
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter as W
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ParcelTest {
    /** Written object: fields in order, then the parcel is read from its start. */
    private fun parcel(write: (Parcel) -> Unit) = Parcel.obtain().apply {
        val start = W.beginObjectHeader(this)
        write(this)
        W.finishObjectHeader(this, start)
        setDataPosition(0)
    }

    @Test
    fun safeParcelFieldNumbers() {
        val out = Parcel.obtain()
        LevelParcelable(9, true).writeToParcel(out, 0)
        out.setDataPosition(0)
        R.validateObjectHeader(out)
        val level = R.readHeader(out)
        assertEquals(1, R.getFieldId(level))
        assertEquals(9, R.readInt(out, level))
        val verbose = R.readHeader(out)
        assertEquals(2, R.getFieldId(verbose))
        assertTrue(R.readBoolean(out, verbose))
        // Readers go by field number, skip unknown fields and keep defaults for absent ones.
        val status = StatusParcelable.CREATOR.createFromParcel(parcel {
            W.writeInt(it, 2, 7); W.writeInt(it, 9, 99); W.writeBoolean(it, 1, true)
        })
        assertEquals(true to 7, status.enabled to status.count)
        val levelOnly = LevelParcelable.CREATOR.createFromParcel(parcel { W.writeInt(it, 1, 4) })
        assertEquals(4 to false, levelOnly.level to levelOnly.verbose)
        assertNull(PendingIntentParcelable.CREATOR.createFromParcel(parcel { W.writeInt(it, 2, 1) }).pendingIntent)
    }

    @Test
    fun preconditions() {
        assertEquals("APIs must not be null.",
            assertThrows(NullPointerException::class.java) { ApiRequest(null, null, null, false, null) }.message)
        val apis = listOf<Any>("api")
        val executor = Executor { it.run() }
        assertThrows(NullPointerException::class.java) { ApiRequest(apis, null, executor, false, null) }
        assertEquals(executor, ApiRequest(apis, object : ApiListener {}, executor, false, null).executor)
        assertThrows(IllegalArgumentException::class.java) { ValidationException("", 1, Exception()) }
    }
}
