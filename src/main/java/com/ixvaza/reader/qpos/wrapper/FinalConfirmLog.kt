/*
 * Records a call to QPOSService.finalConfirm: the fixed call line first, then a
 * FinalConfirmValueLog for the flag attached through withLowerChild, so the value follows the
 * call.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class FinalConfirmLog(
    private val confirmed: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logFinalConfirm(element)

    private fun logFinalConfirm(element: LogElement) {
        element.log("Calling QPOSService.finalConfirm")
        element.withLowerChild(confirmed = confirmed)
    }

    private fun LogElement.withLowerChild(confirmed: Boolean) = withLowerChild(FinalConfirmValueLog(confirmed))
}
