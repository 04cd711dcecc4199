/*
 * Logs a require-read-mode step as one entry labelled "RequireReadModeStep:", passing the step
 * object itself to the log call each time it is invoked.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.requireReadMode.RequireReadModeStep

internal class RequireReadModeLogChild(private val step: RequireReadModeStep) : (LogElement) -> Unit {

    private fun LogElement.logRequireReadModeStep() {
        this.log("RequireReadModeStep:", step)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logRequireReadModeStep()
    }
}
