/*
 * Defines storage for an app token that can be checked, read, set or cleared.
 */
package com.ixvaza.cps.services.core

interface TokenHolder {
    fun isSet(): Boolean

    fun getToken(): String?

    fun setAppToken(token: String)

    fun removeToken()
}
