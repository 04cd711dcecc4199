/*
 * Records the full getPin argument set through logSensitive, pairing the fixed values written here
 * with the caller's cardNo and timeout.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class GetPinSensitiveLog(
    private val cardNo: String,
    private val timeout: Int
): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetPinSensitive()
    }

    private fun LogElement.logGetPinSensitive() {
        logSensitive("EncryptType:", 1)
        logSensitive("KeyIndex:", 0)
        logSensitive("MaxLength:", 6)
        logSensitive("CardNo:", cardNo)
        // The Data entry is a literal placeholder text, not a value taken from any field.
        logSensitive("Data:", "[EMPTY_STRING]")
        logSensitive("Timeout:", timeout)
    }
}
