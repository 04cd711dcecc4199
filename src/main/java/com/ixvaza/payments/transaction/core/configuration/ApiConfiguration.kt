/*
 * Holds the endpoint, the extra interceptors and the OkHttp Authenticator used for API calls. A
 * Builder assembles it, collecting interceptors in insertion order and defaulting to
 * Authenticator.NONE.
 */
package com.ixvaza.payments.transaction.core.configuration

import com.ixvaza.cps.apiclient.config.ConsumerInterceptors
import okhttp3.Authenticator
import okhttp3.Interceptor

data class ApiConfiguration(
    val endpoint: String,
    val lastToAddInterceptors: ConsumerInterceptors,
    val authenticator: Authenticator
) {

    class Builder {
        private val interceptors: MutableList<Interceptor> = mutableListOf()
        private var authenticator: Authenticator = Authenticator.NONE

        fun addLastToAddInterceptor(interceptor: Interceptor) = this.apply { interceptors.add(interceptor) }

        fun setAuthenticator(authenticator: Authenticator) = this.apply { this.authenticator = authenticator }

        /**
         * The endpoint is required only at build time, and the collected interceptor list is
         * handed to ConsumerInterceptors.
         */
        fun build(endpoint: String) =
            ApiConfiguration(endpoint, ConsumerInterceptors(interceptors), authenticator)

    }
}
