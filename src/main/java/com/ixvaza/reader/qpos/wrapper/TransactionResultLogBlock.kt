/*
 * Wraps a QPOSService.TransactionResult in a TransactionResultLogDetails and attaches it to the
 * invoked element through withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class TransactionResultLogBlock(
    private val result: QPOSService.TransactionResult
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(TransactionResultLogDetails(result))
        }
    }
}
