/*
 * Writes the held list of app names to a log element under the "Apps:" label when invoked.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.ArrayList

internal class AppsDetail(private val apps: ArrayList<String>) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Apps:", apps)
    }
}
