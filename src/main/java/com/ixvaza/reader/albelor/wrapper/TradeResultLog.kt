/*
 * Passes the poll result and decoded data unchanged, in the same order, into one
 * TradeResultDetails that goes to withLowerChild.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService
import java.util.Hashtable

internal class TradeResultLog(
    private val result: MPOSService.DoPollCardResult,
    private val decodeData: Hashtable<String, String>
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(TradeResultDetails(result, decodeData))
    }
}
