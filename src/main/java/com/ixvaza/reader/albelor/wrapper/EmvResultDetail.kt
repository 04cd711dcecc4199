package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadEmvResultData

internal class EmvResultDetail(private val data: DspreadEmvResultData) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        // Takes the dspread model even in the albelor package; it is logged via logSensitive.
        logElement.logSensitive("Data:", data)
    }
}
