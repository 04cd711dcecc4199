/*
 * Passes the DspreadEmvResultData to logSensitive rather than log, under the label "Data:", on the
 * invoked LogElement.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadEmvResultData

class EmvDataLogDetails(
    private val data: DspreadEmvResultData
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            logSensitive("Data:",data)
        }

    }
}
