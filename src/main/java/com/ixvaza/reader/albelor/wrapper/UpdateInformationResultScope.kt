package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logging scope for an update-information result.
 *
 * Logging behavior:
 * - Nests an [UpdateInformationResultLogger] as a lower child.
 */
internal class UpdateInformationResultScope(
    private val result: MPOSService.UpdateInformationResult?,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestUpdateInformationResult()
    }

    private fun LogElement.nestUpdateInformationResult() {
        // A null result is passed through as is; the child logger handles it, so no null check
        // happens here.
        withLowerChild(UpdateInformationResultLogger(result))
    }
}
