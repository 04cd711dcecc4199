/*
 * Wraps a list of OkHttp interceptors as one typed value.
 */
package com.ixvaza.cps.apiclient.config

import okhttp3.Interceptor

class ConsumerInterceptors(val interceptors: List<Interceptor>)
