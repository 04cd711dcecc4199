/*
 * Registers one shared NetworkMessageLogger, built with 50, and creates a new LoggingInterceptor
 * on each request, with both constructor arguments resolved from the container.
 */
package com.ixvaza.cps.apiclient.koinDI

import com.ixvaza.cps.apiclient.logging.LoggingInterceptor
import com.ixvaza.cps.apiclient.logging.NetworkMessageLogger
import org.koin.core.module.Module
import org.koin.dsl.module

val apiClientModule: Module = module {
    single { NetworkMessageLogger(50) }
    factory { LoggingInterceptor(get(), get()) }
}
