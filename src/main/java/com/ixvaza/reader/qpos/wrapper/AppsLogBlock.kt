/*
 * A (LogElement) -> Unit block that passes the app list to withLowerChild inside an
 * AppsLogDetails.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class AppsLogBlock(
    private val apps: List<String?>
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(AppsLogDetails(apps))
        }
    }
}
