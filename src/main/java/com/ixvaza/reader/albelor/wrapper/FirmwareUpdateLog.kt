/*
 * Builds the firmware update log: the raw data is passed to a lower child first, then the call
 * description is added as a regular child.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class FirmwareUpdateLog(
    private val data: ByteArray,
    private val address: String,
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement) = elem.run {
        withLowerChild(RawDataLogger(data))
        withChild(FirmwareUpdateCallLog(data, address))
    }
}
