/*
 * Logs that MPOSService.updatePosFirmware is being called, then nests the same payload and address
 * beneath it through FirmwareDetailsLog.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class FirmwareUpdateCallLog(
    private val data: ByteArray,
    private val address: String,
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement): Unit = elem.run {
        log("Calling MPOSService.updatePosFirmware")
        withLowerChild(FirmwareDetailsLog(data, address))
    }
}
