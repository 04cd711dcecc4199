/*
 * Logs a successful online-process result and then notes that a DisconnectReaderStep is being
 * emitted. The result goes into a lower child through logSensitive, and the emission note goes
 * into a child chained after it.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessCompletedSuccessfully

internal class OnlineProcessLog( private val successfully: OnlineProcessCompletedSuccessfully<*, *>): (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
        logElement.logOnlineProcessStart()
    }

    private fun LogElement.logOnlineProcessStart(){
        withLowerChild {
            // The result is passed to logSensitive, unlike most step logs here, which pass their
            // step to plain log.
            logSensitive("OnlineProcess:", successfully)
        }.withChild {
            log("Emitting DisconnectReaderStep")
        }
    }
}
