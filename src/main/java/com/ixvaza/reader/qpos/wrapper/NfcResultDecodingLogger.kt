/*
 * Logs that an NfcResult is being decoded, then nests NfcResultDataLog below that line so the
 * result object itself goes through logSensitive.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadNfcResult

class NfcResultDecodingLogger(
    private val result: DspreadNfcResult
) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Decoding NfcResult")
        child.withLowerChild(NfcResultDataLog(result))
    }
}
