/*
 * Attaches a FormatIdLog lower child first and then a SetFormatIdLogger child, and both are built
 * from the same format id.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class FormatIdLogger(private val formatId: String) : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withLowerChild(FormatIdLog(formatId))
        start.withChild(
            SetFormatIdLogger(formatId)
        )
    }
}
