/*
 * Logs the start of card waiting by attaching two child loggers to a LogElement: first one for the
 * captured read-mode result, then StartWaitingCardLogger.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStepResult

private class RequireReadModeStartLogger(
    private val result: RequireReadModeStepResult
) : (LogElement) -> Unit {

    override operator fun invoke(element: LogElement) {
        element
            .withLowerChild(RequireReadModeResultLogger(result))
            .withChild(StartWaitingCardLogger)
    }
}
