/*
 * Logs the result's enum name through a safe call, so a null result writes
 * "updateInformationResult: null" rather than throwing.
 */
package com.ixvaza.reader.qpos.wrapper

import com.dspread.xpos.QPOSService
import com.ixvaza.cps.logger.context.LogElement

class UpdateInformationResultDetailLog(private val result: QPOSService.UpdateInformationResult?) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("updateInformationResult: ${result?.name}")
    }
}
