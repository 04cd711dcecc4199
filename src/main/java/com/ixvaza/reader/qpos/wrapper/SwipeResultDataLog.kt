/*
 * Hands the swipe result object to logSensitive under a "Data:" label instead of interpolating its
 * text.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadSwipeResult

class SwipeResultDataLog(private val result: DspreadSwipeResult) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.logSensitive("Data:", result)
    }
}
