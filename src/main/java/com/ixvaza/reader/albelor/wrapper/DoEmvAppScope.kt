package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logging scope for the doEmvApp call.
 *
 * Logging behavior:
 * - Logs the call and nests an [EmvOptionStartLogger] as a lower child.
 */
internal class DoEmvAppScope : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.callDoEmvApp()
    }

    private fun logOperationStart(logElement: LogElement) {
        logElement.apply {
            log("Calling MPOSService.doEmvApp")
            // The EMV option is fixed to START, so the shared stateless logger instance is reused
            // instead of creating one per call.
            withLowerChild(EmvOptionStartLogger.emvOptionStartLog)
        }
    }

    private fun LogElement.callDoEmvApp() {
        logOperationStart(this)
    }

    companion object {
        val doEmvAppScope = DoEmvAppScope()
    }
}
