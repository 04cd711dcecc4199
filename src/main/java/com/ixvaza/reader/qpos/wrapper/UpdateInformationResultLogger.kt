/*
 * Wraps the nullable update result, unchanged, in UpdateInformationResultDetailLog and attaches it
 * as a lower child of the start element.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class UpdateInformationResultLogger(private val result: QPOSService.UpdateInformationResult?) : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withLowerChild(
            UpdateInformationResultDetailLog(result)
        )
    }
}
