/*
 * Passes one connected flag to two log builders from AlbeLorServiceAdapter:
 * FinalConfirmedDetailLog through withLowerChild, then FinalConfirmCallLog through withChild.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.albelor.wrapper.AlbeLorServiceAdapter.FinalConfirmCallLog
import com.ixvaza.reader.albelor.wrapper.AlbeLorServiceAdapter.FinalConfirmedDetailLog

internal class ConnectionLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        // Both calls receive the same flag value, and they run in this order.
        logElement.withLowerChild(FinalConfirmedDetailLog(connected))
        logElement.withChild(FinalConfirmCallLog(connected))
    }
}
