/*
 * Logs a RequireDeviceStep in a lower child of the given LogElement. The step is formatted into
 * the message text, not passed as a separate argument.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.core.transaction.card.step.requireDevice.RequireDeviceStep

internal class RequireDeviceStepLog(private val step: RequireDeviceStep) : (LogElement) -> Unit{
    override fun invoke(logElement: LogElement) {
        logElement.logRequireDeviceStart()
    }

    private fun LogElement.logRequireDeviceStart() {
        withLowerChild {
            // The string template turns the step into text through its toString before log
            // receives it.
            log("Device: $step")
        }
    }

}
