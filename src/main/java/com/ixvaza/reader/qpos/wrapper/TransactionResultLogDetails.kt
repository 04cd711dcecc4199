/*
 * Logs the QPOSService.TransactionResult through plain log rather than logSensitive, under the
 * label "TransactionResult:".
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class TransactionResultLogDetails(
    private val result: QPOSService.TransactionResult
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("TransactionResult:", result)
        }
    }
}
