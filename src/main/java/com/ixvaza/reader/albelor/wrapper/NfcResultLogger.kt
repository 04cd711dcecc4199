package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadNfcResult

/**
 * Logger for the NFC result payload.
 *
 * Logging behavior:
 * - Emits the payload via logSensitive.
 */
internal class NfcResultLogger(
    private val result: DspreadNfcResult,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logNfcResultData()
    }

    private fun LogElement.logNfcResultData() {
        // The whole result object is passed to logSensitive; no fields are picked out here.
        logSensitive("Data:", result)
    }
}
