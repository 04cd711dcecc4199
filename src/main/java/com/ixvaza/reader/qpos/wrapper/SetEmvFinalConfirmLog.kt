/*
 * Groups final-confirm logging for one flag: a ConfirmedLog through withLowerChild, then a
 * FinalConfirmLog through withChild, which logs the finalConfirm call and nests a
 * FinalConfirmValueLog, so the flag appears twice.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SetEmvFinalConfirmLog(
    private val confirmed: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logConfirmedGroup(element)

    private fun logConfirmedGroup(element: LogElement) {
        element.withLowerChild(confirmed)
        element.withChild(confirmed)
    }

    private fun LogElement.withLowerChild(confirmed: Boolean) = withLowerChild(ConfirmedLog(confirmed))
    private fun LogElement.withChild(confirmed: Boolean) = withChild(FinalConfirmLog(confirmed))
}
