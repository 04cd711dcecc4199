package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.albelor.xpos.MPOSService

/**
 * Logging scope for an EMV update result.
 *
 * Logging behavior:
 * - Nests an [UpdateEmvResultLogger] as a lower child.
 */
internal class UpdateEmvResultScope(
    private val result: MPOSService.UpdateEMVResult,
    private val index: Int,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestUpdateEmvResult()
    }

    private fun LogElement.nestUpdateEmvResult() {
        // The result and index go to the child logger unchanged, so both appear together in one
        // nested entry.
        withLowerChild(UpdateEmvResultLogger(result, index))
    }
}
