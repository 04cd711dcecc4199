/*
 * Exposes the reader library's selected EMV application as an SDKEmvApp, forwarding app and name
 * to the wrapped object.
 */
package com.galvevik.payments.transaction.model.reader.card

import com.ixvaza.reader.model.card.EmvAppSelected

class SDKEmvAppSelected internal constructor(
    private val emvApp: EmvAppSelected
) : SDKEmvApp {
    override val app get() = emvApp.app
    override val appName get() = emvApp.appName

    /**
     * Two instances are equal when app and name match, even if the wrapped library objects differ.
     * hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        return other is SDKEmvAppSelected &&
                app == other.app &&
                appName == other.appName
    }

    override fun hashCode(): Int = 31 * app.hashCode() + appName.hashCode()

    override fun toString(): String {
        return "$app,$appName"
    }
}
