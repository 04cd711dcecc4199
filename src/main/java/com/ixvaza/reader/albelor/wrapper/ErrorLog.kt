/*
 * Wraps an MPOSService error in ErrorDetail and passes it to withLowerChild, writing no line of
 * its own.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class ErrorLog(private val error: MPOSService.Error) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(ErrorDetail(error))
    }
}
