/*
 * Keeps the session token in the auth header interceptor, so setting, reading or clearing it here
 * changes the header value that the interceptor holds.
 */
package com.ixvaza.payments.transaction.core.configuration.api

import com.ixvaza.cps.apiclient.core.HeaderInterceptor
import com.ixvaza.cps.services.core.TokenHolder

internal class PaymentsModuleTokenHolder(private val authHeaderInterceptor : HeaderInterceptor) : TokenHolder {
    override fun getToken(): String? {
        return authHeaderInterceptor.value
    }

    /**
     * Only a null value counts as no token.
     */
    override fun isSet(): Boolean {
        return authHeaderInterceptor.value != null
    }

    override fun removeToken() {
        authHeaderInterceptor.value = null
    }

    override fun setAppToken(token: String) {
        authHeaderInterceptor.value = token;
    }
}
