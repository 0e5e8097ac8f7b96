/*
 * Holds one bitmap slice: its position, its width in bytes, its height and its raw bytes. A data
 * class compares a ByteArray by reference, so equals and hashCode are overridden to use the
 * array's contents. Two slices with equal fields and equal bytes are therefore equal and hash
 * alike.
 */
package com.selvitia.dodo.utils

data class CutBitmap(
        val x: Int,
        val y: Int,
        val byteWidth: Int,
        val height: Int,
        val data: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and any object of a different runtime class, subclasses included.
        if (javaClass != other?.javaClass) return false

        other as CutBitmap

        if (x != other.x) return false
        if (y != other.y) return false
        if (byteWidth != other.byteWidth) return false
        if (height != other.height) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = x
        result = 31 * result + y
        result = 31 * result + byteWidth
        result = 31 * result + height
        result = 31 * result + data.contentHashCode()
        return result
    }
}
