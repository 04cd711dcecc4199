/*
 * Logs a decoded key-value table and an optional id as two label plus value entries; a null id is
 * passed to log as is.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

internal class ResultHashtableLogDetails(
    private val decodeData: Hashtable<String, String>,
    private val id: String?,
) : (LogElement) -> Unit {
    override fun invoke(element: LogElement) =
        logHashtableId(element)

    private fun logHashtableId(element: LogElement) {
        element.log("Hashtable:", decodeData)
        element.log("Id:", id)
    }
}
