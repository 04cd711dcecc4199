/*
 * Sends both the nullable Hashtable and the DspreadPinData through logSensitive rather than log:
 * first the Hashtable under "Hashtable:", then the data under "DecodedData:".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadPinData
import java.util.Hashtable

class PinDataLogDetails(
    private val hashtable: Hashtable<String, String>?,
    private val data: DspreadPinData
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            logSensitive("Hashtable:", hashtable)
            logSensitive("DecodedData:",data)
        }

    }
}
