/*
 * Koin bindings for disk storage and the gateway repository; as factories, each lookup builds a
 * new instance.
 */
package com.ixvaza.payments.transaction.core.koinDI

import com.ixvaza.cps.repository.core.disk.DiskIO
import com.ixvaza.cps.repository.core.disk.DiskIOPhoneStore
import com.ixvaza.payments.transaction.core.repository.GatewayRepository
import com.ixvaza.payments.transaction.core.repository.GatewayRepositoryApi
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal object RepositoryModule {
    val module = module {
        factory<DiskIO> { DiskIOPhoneStore(androidContext()) }
        // get() resolves the constructor argument by type from the Koin graph.
        factory<GatewayRepository> { GatewayRepositoryApi(get()) }

    }
}
