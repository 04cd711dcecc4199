/*
 * Wraps an error for grouped logging: it writes no line itself and only attaches an ErrorDetailLog
 * for the same error through withLowerChild on the given element.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

internal class ErrorGroupLog(
    private val error: QPOSService.Error,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logErrorGroup(element)
    }

    private fun logErrorGroup(element: LogElement) =
        element.withLowerChild(error = error)

    private fun LogElement.withLowerChild(error: QPOSService.Error) =
        withLowerChild(ErrorDetailLog(error))
}
