/*
 * Builds SuccessOnlyLogDetails from the connected flag and attaches it as a lower child of the
 * start element, without logging anything itself.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class ConnectedStatusLogger(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withLowerChild(
            SuccessOnlyLogDetails(connected)
        )
    }
}
