/*
 * Holds an Int result and, when invoked, only attaches an UpdateProgressResultLog carrying it
 * through withChild, logging nothing directly.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class UpdateProgressLog(
    private val result: Int
): (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logUpdateProgressStart()
    }

    private fun LogElement.logUpdateProgressStart() {
        withChild(UpdateProgressResultLog(result))
    }
}
