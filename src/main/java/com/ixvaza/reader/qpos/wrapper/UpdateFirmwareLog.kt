package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Raw bytes one level down, then the updatePosFirmware call entry beside them.
 */
internal class UpdateFirmwareLog(
    private val data: ByteArray
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.withLowerChild { log("data:", data) }
        element.withChild { log("Calling QPOSService.updatePosFirmware") }
    }
}
