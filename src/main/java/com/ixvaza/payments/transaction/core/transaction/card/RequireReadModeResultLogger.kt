/*
 * Logs one RequireReadModeStepResult into a LogElement under a fixed label; the result is captured
 * at construction and logged again on every call.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStepResult

internal class RequireReadModeResultLogger(
    private val result: RequireReadModeStepResult
) : (LogElement) -> Unit {

    override operator fun invoke(element: LogElement) {
        element.log("RequireReadModeStepResult:", result)
    }
}
