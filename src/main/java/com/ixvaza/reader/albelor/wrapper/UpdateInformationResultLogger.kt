package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

internal class UpdateInformationResultLogger(
    private val result: MPOSService.UpdateInformationResult?,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logUpdateInformationResult()
    }

    /**
     * Logs the name of the update-information result, or null when there is none.
     */
    private fun LogElement.logUpdateInformationResult() {
        // A null result logs the literal text "null" rather than throwing, because of the ?. call.
        log("updateInformationResult: ${result?.name}")
    }
}
