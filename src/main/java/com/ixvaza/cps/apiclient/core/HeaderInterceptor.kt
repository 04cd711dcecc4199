/*
 * OkHttp interceptor that writes one shared value into one or more request headers. Because value
 * is an open var read on every intercept call, changing it affects all later requests.
 */
package com.ixvaza.cps.apiclient.core

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

open class HeaderInterceptor(private val headerNames: List<String>, open var value: String? = null) : Interceptor {

    constructor(headerName: String, value: String? = null) : this(listOf(headerName), value)

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val original = chain.request()
        val builder = original.newBuilder()

        headerNames.forEach { headerName ->
            //value can be null; the header is only set when value is neither null nor empty
            value?.takeIf { it.isNotEmpty() }?.let {
                builder.header(headerName, it)
            }
        }

        // Rebuilding keeps the original method and body; header() replaces an existing header of
        // the same name rather than adding a second one.
        val request = builder.method(original.method, original.body).build()
        return chain.proceed(request)
    }
}
