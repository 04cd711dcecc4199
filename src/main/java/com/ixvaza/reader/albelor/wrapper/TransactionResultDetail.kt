/*
 * Logs the MPOSService transaction result under the "TransactionResult:" label through the plain
 * log call, not logSensitive.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class TransactionResultDetail(private val result: MPOSService.TransactionResult): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("TransactionResult:", result)
    }
}
