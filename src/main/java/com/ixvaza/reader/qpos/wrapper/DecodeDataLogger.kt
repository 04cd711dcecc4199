/*
 * Forwards the decoded key-value table unchanged, even when it is null, into a
 * DecodeDataSensitiveLog attached as a lower child of the start element.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

class DecodeDataLogger(private val data: Hashtable<String, String>?) : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withLowerChild(
            DecodeDataSensitiveLog(data)
        )
    }
}
