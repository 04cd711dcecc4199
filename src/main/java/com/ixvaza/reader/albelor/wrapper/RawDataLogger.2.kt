package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Log element that writes one line for the firmware bytes it holds.
 */
internal class RawDataLogger(private val data: ByteArray) : (LogElement) -> Unit {
    override fun invoke(elem: LogElement) = elem.run {
        log("Raw data: $data")
    }
}
