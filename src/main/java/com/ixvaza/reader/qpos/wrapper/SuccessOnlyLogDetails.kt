/*
 * Logs only the success flag, as an interpolated message such as "Success: true".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class SuccessOnlyLogDetails(
    private val success: Boolean
):(LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Success: $success")
        }
    }
}
