/*
 * Extends JancsinnPrinter with a print that sends the queued chunks in the same way, but first
 * sets the paper type, page setup and gap size. It also rewinds the paper once, on the first print
 * after a page setup, until onPause re-arms the rewind. realSetupPage and onPause set the two
 * flags that control this.
 */
package com.selvitia.dodo.printer

import com.selvitia.dodo.utils.JancsinnOrder

class JancsinnX35Printer : JancsinnPrinter() {

    /**
     * Set by every realSetupPage; a rewind needs both this flag and needPaper.
     */
    var needRewindPaper = false
    /**
     * Starts true and is set true again by onPause, so the first print after creation or after a
     * pause can rewind.
     */
    var needPaper = true

    companion object {
        const val PAPER_CUT_PRINT_DISTANCE = 96
    }

    override fun getBrand(): String {
        return "JancsinnX35"
    }

    override fun realSetupPage(): Boolean {
        needRewindPaper = true
        return super.realSetupPage()
    }

    override fun print(printNumber: Int): Boolean {
        var allCmd = ByteArray(0)
        for (cmd in byteData) {
            allCmd = JancsinnOrder.byteMerger(allCmd, cmd)
        }
        jxPrinter.sendData(allCmd)
        byteData.clear()

        // Black label maps to 1, continuous to 0, and every other paper type to 5.
        jxPrinter.setPaperType(when (paperType) {
            PAPER_BLACK_LABEL -> 1
            PAPER_CONTINUOUS -> 0
            else -> 5
        })
        jxPrinter.setPageSetup(0)
        // Only continuous paper gets the 96 gap value; every other type gets 0.
        jxPrinter.setGapSize(if (paperType == PAPER_CONTINUOUS) PAPER_CUT_PRINT_DISTANCE else 0)

        if (needRewindPaper) {
            if (needPaper) {
                // Both flags are cleared after the rewind, so later pages do not rewind again
                // until onPause runs.
                jxPrinter.rewindPaper()
                needRewindPaper = false
                needPaper = false
            }
        }

        this.count = printNumber
        // Copies are sent in batches of at most 255
        var totalNumber = printNumber
        while (totalNumber > 255) {
            jxPrinter.printCopies(isReverse, 255)
            totalNumber -= 255
        }
        return if (totalNumber > 0) jxPrinter.printCopies(isReverse, totalNumber) else true
    }

    override fun onPause(): Boolean {
        needPaper = true
        // Returns the result of finishPrint.
        return jxPrinter.finishPrint()
    }
}
