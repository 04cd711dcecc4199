/*
 * An EmvApp paired with an index. Equality and hashing use app, appName and index, so the same app
 * at two different indexes counts as two entries, yet toString leaves the index out.
 */
package com.ixvaza.reader.model.card

import com.ixvaza.cps.model.model.transaction.card.EmvApp

class EmvAppIndexed(override val app: String, override val mAppName: String? = null, val index: Int) :
    EmvApp {
    override val appName: String
        get() = super.appName

    override fun equals(other: Any?): Boolean {
        if (other !is EmvAppIndexed) {
            return false
        }
        return (this.app == other.app && this.appName == other.appName && this.index == other.index)
    }

    override fun hashCode(): Int {
        return 31 * (31 * app.hashCode() + appName.hashCode()) + index
    }

    override fun toString(): String {
        return "$app,$appName"
    }
}
