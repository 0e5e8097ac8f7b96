/*
 * Builds messages that join a file, an optional other file and an optional reason.
 */
package fileio

import java.io.File

object FileMessages {
    fun describe(
        file: File,
        other: File?,
        reason: String?,
    ): String {
        val sb = StringBuilder(file.toString())
        // Each null part is omitted, so a, b and "denied" give "a -> b: denied".
        other?.let { sb.append(" -> $it") }
        reason?.let { sb.append(": $it") }
        return sb.toString()
    }
}
