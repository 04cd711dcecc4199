/*
 * Logs the format id as a separate argument after the "FormatId:" label rather than interpolating
 * it into the text.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class FormatIdCallLog(private val formatId: String) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("FormatId:", formatId)
    }
}
