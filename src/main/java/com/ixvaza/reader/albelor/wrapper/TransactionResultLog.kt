/*
 * Wraps the transaction result in TransactionResultDetail and passes it to withLowerChild, writing
 * no entry of its own.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class TransactionResultLog(private val result: MPOSService.TransactionResult) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(TransactionResultDetail(result))
    }
}
