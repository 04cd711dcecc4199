/*
 * Logs a StartCardWaitingResult through logSensitive. It writes directly on the supplied
 * LogElement instead of opening a lower child, unlike most other step logs.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.waitCard.StartCardWaitingResult

internal class StartWaitingResultLog(private val result: StartCardWaitingResult): (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
       logElement.logStartWaitingResult()
    }

    private fun LogElement.logStartWaitingResult(){
        logSensitive("StartWaitingResult:", result)
    }
}
