package transport.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import transport.Encoding
import transport.Event
import transport.Transformer

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    @Test
    fun encodingsAndScheduling() {
        val context = RuntimeEnvironment.getApplication()
        TransportRuntime.initialize(context)
        val component = TransportRuntime.instance
        TransportRuntime.initialize(context)
        assertSame(component, TransportRuntime.instance)
        // A destination that names no encodings takes "proto" only.
        val creator = TransportRuntime.getInstance().createTransportFactory(object : Destination {
            override fun getName() = "plain"
            override fun getExtras() = byteArrayOf(1)
        })
        val same = Transformer<ByteArray, ByteArray> { it }
        assertThrows(IllegalArgumentException::class.java) {
            creator.createTransport("t", ByteArray::class.java, Encoding.of("json"), same)
        }
        var answer: Exception? = Exception("not answered")
        (creator.createTransport("t", ByteArray::class.java, Encoding.of("proto"), same) as EventSender)
            .send(Event(null, byteArrayOf(4), 0)) { answer = it }
        assertNull(answer)
        val event = component.schedulingConfig.loadBatch(TransportContext("plain", byteArrayOf(1), 0)).last()
        assertEquals(listOf(4.toByte()), event.encodedPayload.bytes.toList())
        assertNull(event.code)
    }
}
