package harness

import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Robolectric's RFCOMM socket, of which a process gets one, as a printer's end: it takes a new
 * connection after the app closed the last one (robolectric.properties names it). The app closing
 * its input stream ends that connection's reads but leaves the pipe open for the next one.
 */
@Implements(BluetoothSocket::class)
class ReopeningSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        ReflectionHelpers.setField(this, "state", null)
        super.connect()
    }

    @Implementation
    override fun getInputStream(): InputStream = object : FilterInputStream(super.getInputStream()) {
        override fun close() {}
    }
}
