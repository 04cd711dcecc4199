/*
 * Hands the log element an AppsDetail built from the same list through withLowerChild, and logs
 * nothing itself.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.ArrayList

internal class AppsLog(private val apps: ArrayList<String>) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(AppsDetail(apps))
    }
}
