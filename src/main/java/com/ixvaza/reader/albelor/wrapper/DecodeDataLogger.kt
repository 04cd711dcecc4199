package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

/**
 * Logger for the decoded data map.
 *
 * Logging behavior:
 * - Emits the data via logSensitive.
 */
internal class DecodeDataLogger(private val decodeData: Hashtable<String, String>) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logDecodeData()
    }

    private fun LogElement.logDecodeData() {
        // Goes through logSensitive, not log, like the NFC and swipe payloads; keep it that way.
        logSensitive("decodeData:", decodeData)
    }
}
