package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadNfcResult

class NfcResultDataLog(private val result: DspreadNfcResult) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        // Passes the result object to logSensitive, like the swipe result, instead of interpolating its text.
        child.logSensitive("Data:", result)
    }
}
