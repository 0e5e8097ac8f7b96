/*
 * A base IOException that exposes its file, optional other file and reason, and derives its
 * message from them.
 */
package fileio

import java.io.File
import java.io.IOException

open class FileOperationException(
    val file: File,
    val otherFile: File?,
    val reason: String?,
) : IOException(
        FileMessages.describe(file, otherFile, reason),
    )
