/*
 * Logs the setFormatId call, then nests FormatIdCallLog beneath it so that the id is passed as a
 * separate argument.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class SetFormatIdLogger(private val formatId: String) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Calling QPOSService.setFormatId")
        child.withLowerChild(
            FormatIdCallLog(formatId)
        )
    }
}
