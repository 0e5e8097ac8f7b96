/*
 * Copies all bytes from an input stream to an output stream through a single buffer and returns
 * the count. Neither stream is closed or flushed.
 */
package fileio

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    fun copyStream(
        stream: InputStream,
        out: OutputStream,
        bufferSize: Int = DEFAULT_BUFFER_SIZE,
    ): Long {
        val buf = ByteArray(bufferSize)
        var n = stream.read(buf)
        var total: Long = 0

        // The loop stops only when read returns -1, so a zero-length read simply loops again.
        while (n >= 0) {
            out.write(buf, 0, n)
            total += n
            n = stream.read(buf)
        }

        return total
    }
}
