/*
 * Wraps a trade result for grouped logging: it writes no line itself and only attaches a
 * TradeResultLog with the same result and decoded data through withLowerChild. The decoded table
 * may be null and is forwarded as is.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

internal class TradeResultGroupLog(
    private val result: QPOSService.DoTradeResult,
    private val decodeData: Hashtable<String, String>?,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logTradeResultGroup(element)
    }

    private fun logTradeResultGroup(element: LogElement) =
        element.withLowerChild(result = result, decodeData = decodeData)

    private fun LogElement.withLowerChild(result: QPOSService.DoTradeResult, decodeData: Hashtable<String, String>?) =
        withLowerChild(TradeResultLog(result, decodeData))
}
