package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logger for the doEmvApp argument.
 *
 * Logging behavior:
 * - Logs the EMV option as START.
 */
internal class EmvOptionStartLogger : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logEmvOptionStart()
    }

    private fun LogElement.logEmvOptionStart() {
        // The text is constant; nothing here reads the option actually sent to doEmvApp.
        log("EmvOption: MPOSService.EmvOption.START")
    }

    companion object {
        val emvOptionStartLog = EmvOptionStartLogger()
    }
}
