/*
 * An EmvApp whose equality and hashing use app and appName only. The type check in equals makes it
 * return false for an EmvAppIndexed, even one with the same app and name.
 */
package com.ixvaza.reader.model.card

import com.ixvaza.cps.model.model.transaction.card.EmvApp

class EmvAppSelected(override val app:String, override val mAppName:String? = null ):EmvApp{
    override val appName: String
        get() = super.appName

    override fun equals(other: Any?): Boolean {
        if (other !is EmvAppSelected) {
            return false
        }
        return ( this.app == other.app && this.appName == other.appName)
    }

    override fun hashCode(): Int {
        return 31 * app.hashCode() + appName.hashCode()
    }

    override fun toString(): String {
        return "$app,$appName"
    }
}
