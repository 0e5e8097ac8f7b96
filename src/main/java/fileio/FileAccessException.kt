/*
 * An IOException subtype for file access failures.
 */
package fileio

import java.io.File

class FileAccessException(
    file: File,
    other: File?,
    reason: String?,
) : FileOperationException(file, other, reason)
