package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadNfcResult

/**
 * Logging scope for NFC result decoding.
 *
 * Logging behavior:
 * - Logs the start of decoding and nests an [NfcResultLogger] as a lower child.
 */
internal class NfcResultScope(
    private val result: DspreadNfcResult,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestNfcResultDecoding()
    }

    private fun logDecodingStart(logElement: LogElement) {
        logElement.apply {
            log("Decoding NfcResult")
        }
    }

    private fun LogElement.nestNfcResultDecoding() {
        // Order matters: the plain "Decoding NfcResult" line is written on this element before the
        // payload is nested beneath it.
        logDecodingStart(this)
        withLowerChild(NfcResultLogger(result))
    }
}
