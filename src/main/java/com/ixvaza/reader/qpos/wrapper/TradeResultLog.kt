/*
 * Logs a QPOSService.DoTradeResult and its decoded data, both through logSensitive; a null table
 * is passed on rather than skipped, so what null produces rests on logSensitive.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

internal class TradeResultLog(
    private val result: QPOSService.DoTradeResult,
    private val decodeData: Hashtable<String, String>?,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logTradeResult(element)

    private fun logTradeResult(element: LogElement) {
        element.logSensitive("Trade result:", result)
        element.logSensitive("Decode data:", decodeData)
    }
}
