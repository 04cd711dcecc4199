/*
 * Writes the card poll result and its decoded key-value data as two entries, both through
 * logSensitive rather than log.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService
import java.util.Hashtable

internal class TradeResultDetails(
    private val result: MPOSService.DoPollCardResult,
    private val decodeData: Hashtable<String, String>
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        // The result is written before the decoded data.
        logElement.logSensitive("Trade result:", result)
        logElement.logSensitive("Decode data:", decodeData)
    }
}
