/*
 * Writes two plain lines: one naming the getUpdateProgress call and one with the result Int
 * interpolated into the text.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class UpdateProgressResultLog(
    private val result: Int
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logUpdateProgressResult()
    }

    private fun LogElement.logUpdateProgressResult() {
        log("Calling getUpdateProgress")
        log("Result: $result")
    }
}
