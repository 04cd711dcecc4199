/*
 * Logs the confirmation flag as one interpolated line, for example "Confirmed: true" when built
 * with true.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class ConfirmedLog(
    private val confirmed: Boolean,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        logConfirmed(element)
    }


    private fun logConfirmed(element: LogElement) =
        element.log("Confirmed: $confirmed")
}
