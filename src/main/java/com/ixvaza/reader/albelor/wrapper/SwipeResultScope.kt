package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.dspread.model.DspreadSwipeResult

/**
 * Logging scope for swipe result decoding.
 *
 * Logging behavior:
 * - Logs the start of decoding and nests a [SwipeResultLogger] as a lower child.
 */
internal class SwipeResultScope(
    private val result: DspreadSwipeResult,
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.nestSwipeResultDecoding()
    }

    private fun logDecodingStart(logElement: LogElement) {
        logElement.apply {
            log("Decoding swipeResult")
        }
    }

    private fun LogElement.nestSwipeResultDecoding() {
        // The start line is logged on this element first, so it precedes the nested payload;
        // swapping these lines reverses that order.
        logDecodingStart(this)
        withLowerChild(SwipeResultLogger(result))
    }
}
