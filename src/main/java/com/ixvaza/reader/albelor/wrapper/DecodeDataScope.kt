package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

/**
 * Logging scope for decoded data.
 *
 * Logging behavior:
 * - Nests a [DecodeDataLogger] as a lower child.
 */
internal class DecodeDataScope(
    private val decodeData: Hashtable<String, String>,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestDecodeData()
    }

    private fun LogElement.nestDecodeData() {
        // Holds no logic of its own; all output for the map comes from the nested
        // DecodeDataLogger.
        withLowerChild(DecodeDataLogger(decodeData))
    }
}
