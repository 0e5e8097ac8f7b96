/*
 * Extends JancsinnPrinter with a print that flushes the buffered bytes and then sets paper type,
 * page setup and gap size. It rewinds the paper at most once per setup and prints the requested
 * copies in batches of up to 255.
 */
package com.selvitia.dodo.printer

import com.selvitia.dodo.utils.JancsinnOrder

class EleprtM243Printer : JancsinnPrinter() {

    companion object {
        const val PAPER_CUT_PRINT_DISTANCE = 0x60
    }

    /**
     * Set by realSetupPage. A rewind happens only when this flag and needPaper are both true.
     */
    var needRewindPaper = false
    /**
     * True at the start and again after onPause. It is cleared together with needRewindPaper once
     * the rewind is done.
     */
    var needPaper = true


    override fun onPause(): Boolean {
        needPaper = true
        return jxPrinter.finishPrint()
    }

    override fun getBrand(): String {
        return "EleprtM243"
    }


    override fun realSetupPage(): Boolean {
        needRewindPaper = true
        return super.realSetupPage()
    }

    override fun print(copies: Int): Boolean {
        var allByte = ByteArray(0)
        for (b in byteData) {
            allByte = JancsinnOrder.byteMerger(allByte, b)
        }
        jxPrinter.sendData(allByte)
        byteData.clear()

        if (paperType != PAPER_CONTINUOUS && paperType != PAPER_BLACK_LABEL) {// 间隙纸
            jxPrinter.setPaperType(5)
        } else if (paperType == PAPER_CONTINUOUS) { // 连续纸
            jxPrinter.setPaperType(0)
        } else if (paperType == PAPER_BLACK_LABEL) { // 黑标纸
            jxPrinter.setPaperType(1)
        }

        jxPrinter.setPageSetup(0) // pagesetup - value 0

        // Only continuous paper gets the PAPER_CUT_PRINT_DISTANCE gap, and every other type gets
        // 0.
        jxPrinter.setGapSize(if (paperType == PAPER_CONTINUOUS) PAPER_CUT_PRINT_DISTANCE else 0)

        if (needRewindPaper && needPaper) {
            // 回吐纸张
            jxPrinter.rewindPaper()
            needRewindPaper = false
            needPaper = false
        }
        var totalNumber = copies
        // Stores the requested copy count in the inherited count field.
        count = totalNumber

        // the printer accepts at most 255 copies per command
        while (totalNumber > 255) {
            totalNumber -= 255;
            jxPrinter.printCopies(isReverse, 255)
        }
        // Zero or negative copies send no print command and return true.
        if (totalNumber > 0) {
            return jxPrinter.printCopies(isReverse, totalNumber)
        }
        return true
    }

    override fun getPrintBattery(): Int? {
        return null
    }
}
