/*
 * Writes a firmware payload and its target device address as two entries into the LogElement it
 * receives.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class FirmwareDetailsLog(
    private val data: ByteArray,
    private val address: String,
) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement): Unit = elem.run {
        log("data:", data)
        log("address: $address")
    }
}
