/*
 * Logs an online-process step as one entry labelled "OnlineProcessStep:", passing the step object
 * itself to the log call rather than a string.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.onlineProcess.OnlineProcessStep

internal class OnlineProcessLogChild(private val step: OnlineProcessStep<*, *>) : (LogElement) -> Unit {

    private fun LogElement.logOnlineProcessStep() {
        this.log("OnlineProcessStep:", step)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logOnlineProcessStep()
    }
}
