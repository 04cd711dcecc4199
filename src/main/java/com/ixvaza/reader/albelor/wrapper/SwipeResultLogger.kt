package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadSwipeResult

/**
 * Logger for the swipe result payload.
 *
 * Logging behavior:
 * - Emits the payload via logSensitive.
 */
internal class SwipeResultLogger(
    private val result: DspreadSwipeResult,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logSwipeResultData()
    }

    private fun LogElement.logSwipeResultData() {
        // Uses the same "Data:" label as the NFC logger, and only logSensitive for this payload.
        logSensitive("Data:", result)
    }
}
