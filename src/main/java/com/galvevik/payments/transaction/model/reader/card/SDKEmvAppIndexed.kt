/*
 * Exposes an indexed EMV application from the reader library as an SDKEmvApp. App and name are
 * read through to the wrapped object, and the index is copied once at construction. Equality and
 * hashing use all three values.
 */
package com.galvevik.payments.transaction.model.reader.card

import com.ixvaza.reader.model.card.EmvAppIndexed

class SDKEmvAppIndexed internal constructor(
    private val emvApp: EmvAppIndexed
) : SDKEmvApp {
    override val app get() = emvApp.app
    override val appName get() = emvApp.appName

    val index = emvApp.index

    override fun equals(other: Any?): Boolean {
        return other is SDKEmvAppIndexed &&
                app == other.app &&
                appName == other.appName &&
                emvApp.index == other.emvApp.index
    }

    /**
     * Uses the same three fields as equals. For app hash 1, name hash 2 and index 3: 31*(31*1+2)+3
     * = 1026.
     */
    override fun hashCode(): Int = 31 * (31 * app.hashCode() + appName.hashCode()) + index

    override fun toString(): String {
        return "$app,$appName"
    }
}
