/*
 * Passes the whole nullable table to logSensitive under the "decodeData:" label, rather than
 * building the text itself.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

class DecodeDataSensitiveLog(private val data: Hashtable<String, String>?) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.logSensitive("decodeData:", data)
    }
}
