/*
 * Writes a fixed decoding message, then hands EmvResultDetail the same Dspread EMV result, which
 * that class writes through logSensitive rather than log.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadEmvResultData

internal class EmvResultLog(private val data: DspreadEmvResultData) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Decoding EmvChipResult")
        logElement.withLowerChild(EmvResultDetail(data))
    }
}
