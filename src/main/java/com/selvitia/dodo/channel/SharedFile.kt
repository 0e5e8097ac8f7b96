/*
 * Pairs a type code (file, image or font) with a list of paths.
 */
package com.selvitia.dodo.channel

data class SharedFile(val type: Int, val paths: ArrayList<String>) {
    companion object {
        const val TYPE_FILE = 0
        const val TYPE_IMAGE = 1
        const val TYPE_FONT = 2
    }
}
