/*
 * Qualifier strings for interceptor bindings; each value matches its constant name.
 */
package com.ixvaza.cps.apiclient.koinDI

object NamedKeys {
    const val APP_VERSION_INTERCEPTOR = "APP_VERSION_INTERCEPTOR"
    const val AUTH_HEADER_INTERCEPTOR = "AUTH_HEADER_INTERCEPTOR"
    const val AUTH_DEV_HEADER_INTERCEPTOR = "AUTH_DEV_HEADER_INTERCEPTOR"
}
