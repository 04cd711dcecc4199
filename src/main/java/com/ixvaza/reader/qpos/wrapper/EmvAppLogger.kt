/*
 * Stateless singleton that only attaches DoEmvAppLogger as a child of the start element.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

object EmvAppLogger : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withChild(DoEmvAppLogger)
    }
}
