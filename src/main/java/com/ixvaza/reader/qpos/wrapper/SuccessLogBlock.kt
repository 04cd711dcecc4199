/*
 * Wraps a success flag and its accompanying text in a SuccessLogDetails and attaches it through
 * withLowerChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class SuccessLogBlock(
    private val success: Boolean,
    private val text: String
):(LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(SuccessLogDetails(success,text))
        }
    }
}
