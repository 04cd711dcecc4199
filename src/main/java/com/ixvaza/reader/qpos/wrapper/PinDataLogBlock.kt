/*
 * Forwards a possibly null string Hashtable and the DspreadPinData to withLowerChild inside a
 * PinDataLogDetails, passing a null Hashtable on as it is.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadPinData
import java.util.Hashtable

class PinDataLogBlock(
    private val hashtable: Hashtable<String, String>?,
    private val data: DspreadPinData
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(PinDataLogDetails(hashtable,data))
        }

    }
}
