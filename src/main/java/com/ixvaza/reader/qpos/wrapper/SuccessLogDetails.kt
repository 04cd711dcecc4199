/*
 * Logs the success flag as one interpolated message, then logs the text separately under the label
 * "S:".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class SuccessLogDetails(
    private val success: Boolean,
    private val text: String
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Success: $success")
            log("S:", text)
        }
    }
}
