/*
 * Writes the reader-level trade mode and the timeout as two entries, each formatted into the
 * message text by a string template.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadCardTradeMode

internal class TradeModeAndTimeoutLog(
    private val mode: DspreadCardTradeMode,
    private val timeout: Int
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement): Unit = elem.run {
        log("Mode: $mode")
        log("Timeout: $timeout")
    }
}
