package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logger for an EMV update result.
 *
 * Logging behavior:
 * - Logs the update result and the accompanying index.
 */
internal class UpdateEmvResultLogger(
    private val result: MPOSService.UpdateEMVResult,
    private val index: Int,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.apply {
            // Two separate log lines: the result's string form first, then the index under the
            // label "i".
            log("updateEMVResult: $result")
            log("i : $index")
        }
    }
}
