/*
 * Mutable left and top print offset; copy(offset) overwrites both fields in place.
 */
package com.selvitia.dodo.utils

import java.io.Serializable

/**
 * 打印偏移值
 */
data class PrintOffset(var left: Int, var top: Int) : Serializable {
    fun copy(offset: PrintOffset) {
        left = offset.left
        top = offset.top
    }
}
