/*
 * Holds printer condition flags decoded from a status reply. parse reads the second-to-last byte
 * of one bit layout, parseForAY reads the last byte of another, and toString prints every flag. A
 * call overwrites only the flags it handles; the others keep their earlier values.
 */
package com.selvitia.dodo.utils

import app.printer.Logger

/**
 * Parsed printer status
 */

class PrinterStatus {
    //是否空闲
    var isIdle = true
    //是否繁忙
    var isBusy = false
    //是否无纸
    var isNoPaper = false
    //是否开盖
    var isCoverOpened = false
    //是否过热
    var isOverHeat = false
    //是否低电量
    var isLowPow = false
    //是否未知错误
    var isUnknownError = false
    //是否打印成功但缺纸
    var isPrintSuccessNoPaper = false

    /**
     * Throws on null through !!. With fewer than two bytes it marks the printer busy, not idle,
     * and returns false. Example: bytes [0x00, 0x09, 0x00] give index 1, and 9 = 1 + 8 sets
     * isNoPaper and isBusy, so isIdle is false.
     */
    fun parse(statusArray: ByteArray?): Boolean {
        val index = statusArray!!.size - 2
        if (statusArray.size > 1) {
            isNoPaper = ((statusArray[index].toInt() and 1) != 0)
            isOverHeat = ((statusArray[index].toInt() and 2) != 0)
            isLowPow = ((statusArray[index].toInt() and 4) != 0)
            isBusy = ((statusArray[index].toInt() and 8) != 0)
            isCoverOpened = ((statusArray[index].toInt() and 16) != 0)
            // Bit 64 counts only when bit 1 (no paper) is also set.
            isPrintSuccessNoPaper =
                ((statusArray[index].toInt() and 64) != 0) && isNoPaper

            isIdle = !(isBusy || isOverHeat || isLowPow || isCoverOpened || isPrintSuccessNoPaper || isNoPaper)

            return true
        } else {
            // Only these two flags change here; the paper, heat, power and cover flags keep their
            // previous values.
            isIdle = false
            isBusy = true
            return false
        }
    }

    //佳域，爱元
    fun parseForAY(bytes: ByteArray) {
        Logger.dumpBytes("onPrintStatus", "onPrintStatus", bytes)

        // An empty array makes this index -1 and the read below throws. Example: last byte 0x06
        // sets isCoverOpened and isNoPaper.
        val index = bytes.size - 1
        val state = bytes[index]
        isBusy = (state.toInt() and 0x0001) == 0x0001
        isCoverOpened = (state.toInt() and 0x0002) == 0x0002
        isNoPaper = (state.toInt() and 0x0004) == 0x0004
        isLowPow = (state.toInt() and 0x0008) == 0x0008
        isOverHeat = (state.toInt() and 0x0010) == 0x0010
        // isPrintSuccessNoPaper is not touched here, so it is left out of this idle check.
        isIdle = !(isBusy || isOverHeat || isLowPow || isCoverOpened || isNoPaper)
    }

    override fun toString(): String {
        return "isIdle=$isIdle" +
                ",isBusy=$isBusy" +
                ",isNoPaper=$isNoPaper" +
                ",isCoverOpen=$isCoverOpened" +
                ",isOverHeat=$isOverHeat" +
                ",isLowPower=$isLowPow" +
                ",isUnknownError=$isUnknownError" +
                ",isPrintSuccessNoPaper=" + isPrintSuccessNoPaper
    }
}
