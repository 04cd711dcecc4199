/*
 * Forwards a result Hashtable and an optional id to withLowerChild inside a
 * ResultHashtableLogDetails, keeping the argument order hashtable, then id.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

class ResultHashtableLogBlock(private val hashtable: Hashtable<String, String>, private val id: String?): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            withLowerChild(ResultHashtableLogDetails(hashtable, id))
        }
    }
}
