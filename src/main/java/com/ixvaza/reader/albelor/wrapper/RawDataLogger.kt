package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

/**
 * Logger for a raw byte payload.
 * Log element that writes one line for the firmware bytes it holds.
 */
internal class RawDataLogger(private val data: ByteArray) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logRawData()
    }

    private fun LogElement.logRawData() {
        // The byte array is passed whole to log; nothing here formats it.
        log("data:", data)
    }
}
