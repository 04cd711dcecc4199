/*
 * Logs the final confirmation flag as one "Confirmed: " line; FinalConfirmLog attaches it beneath
 * its call line.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class FinalConfirmValueLog(
    private val confirmed: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logFinalConfirmValue(element)
    }

    private fun logFinalConfirmValue(element: LogElement) =
        element.log("Confirmed: $confirmed")
}
