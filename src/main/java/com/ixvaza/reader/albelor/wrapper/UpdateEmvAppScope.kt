package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logging scope for the updateEmvAPP call.
 *
 * Logging behavior:
 * - Logs the call and nests an [EmvAppTagLogger] as a lower child.
 */
internal class UpdateEmvAppScope(
    private val operation: MPOSService.EMVDataOperation,
    private val list: List<String>,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.callUpdateEmvApp()
    }

    private fun logSdkUpdateCallStart(logElement: LogElement) {
        logElement.apply {
            // The call line is written before its arguments are nested, so the log reads as the
            // call followed by its operation and tags.
            log("Calling MPOSService.updateEmvAPP")
            withLowerChild(EmvAppTagLogger(operation, list))
        }
    }

    private fun LogElement.callUpdateEmvApp() {
        logSdkUpdateCallStart(this)
    }
}
