/*
 * Logs the format id interpolated into a single "FormatId: <id>" line, so an empty id yields
 * "FormatId: ".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class FormatIdLog(private val formatId: String) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("FormatId: $formatId")
    }
}
