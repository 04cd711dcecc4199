/*
 * Adds one fixed line to a LogElement noting that a ConfirmationStep is being emitted. It holds no
 * state, so a single object serves every caller.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement

internal object ConfirmationEmittedLog : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logConfirmationEmitted()
    }

    private fun LogElement.logConfirmationEmitted(){
        log("Emitting ConfirmationStep")
    }
}
