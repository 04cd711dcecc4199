/*
 * Writes the single message "Emitting OnlineProcessStep" to a log element; it holds no state, so
 * one shared object serves every caller.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement

internal object OnlineProcessStepEmitter : (LogElement) -> Unit {
    private fun LogElement.emitOnlineProcessStep() {
        this.log("Emitting OnlineProcessStep")
    }

    override fun invoke(logElement: LogElement) {
        logElement.emitOnlineProcessStep()
    }
}
