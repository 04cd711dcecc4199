/*
 * Logs the service error as text by string interpolation, so the line shows whatever the error's
 * toString returns.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class ErrorDetail(private val error: MPOSService.Error) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("error: $error")
    }
}
