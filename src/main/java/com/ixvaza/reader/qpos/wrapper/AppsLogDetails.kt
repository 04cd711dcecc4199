/*
 * Logs the nullable app name list under the label "Apps:" on the LogElement it is invoked with.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class AppsLogDetails(
    private val apps: List<String?>
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            log("Apps:", apps)
        }
    }
}
