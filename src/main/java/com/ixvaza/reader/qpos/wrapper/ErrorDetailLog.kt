/*
 * Logs a QPOSService.Error as a single "error: " line built from the error's string form.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

internal class ErrorDetailLog(
    private val error: QPOSService.Error,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logErrorDetail(element)
    }

    private fun logErrorDetail(element: LogElement) =
        element.log("error: $error")
}
