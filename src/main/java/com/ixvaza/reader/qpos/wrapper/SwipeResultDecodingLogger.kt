/*
 * Logs that a swipe result is being decoded, then nests SwipeResultDataLog below that line so the
 * result object itself goes through logSensitive.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadSwipeResult

class SwipeResultDecodingLogger(
    private val result: DspreadSwipeResult
) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Decoding swipeResult")
        child.withLowerChild(SwipeResultDataLog(result))
    }
}
