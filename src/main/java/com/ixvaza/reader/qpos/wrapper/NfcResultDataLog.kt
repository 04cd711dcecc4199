package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadNfcResult

class NfcResultDataLog(private val result: DspreadNfcResult) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        // Prints the result through its toString inside the message text.
        child.log("Data: $result")
    }
}
