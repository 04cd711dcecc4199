/*
 * Logs the plain message "Decoding EmvChipResult" first, then hands the EMV result data to
 * withLowerChild inside an EmvDataLogDetails.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadEmvResultData

class EmvResultLogBlock(
    private val data: DspreadEmvResultData
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Decoding EmvChipResult")
            withLowerChild(EmvDataLogDetails(data))
        }
    }
}
