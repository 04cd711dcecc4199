/*
 * Builds the Koin module that supplies the transaction SDK's dependencies around the logger the
 * host passes in.
 */
package com.galvevik.payments.transaction.configuration.koinDI

import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.utils.coroutines.AndroidDispatcherProvider
import com.ixvaza.cps.utils.coroutines.DispatcherProvider
import com.galvevik.payments.transaction.mapper.SDKDeviceMapper
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.mapper.SDKDeviceWithConfigurationMapper
import com.galvevik.payments.transaction.mapper.SDKNormalDeviceMapper
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

internal object TransactionSDKModule {

    /**
     * The logger is captured by the module lambda, so every LogContextFactory built here wraps
     * that same instance.
     */
    fun module(logger: Logger): Module {
        return module {
            // factory builds a new provider on each injection, unlike the single definitions
            // below.
            factory<DispatcherProvider> { AndroidDispatcherProvider() }
            // androidContext() only resolves if an Android context was registered with Koin
            // beforehand.
            factory { FileWrapperFactory(androidContext()) }

            single {
                // Registered mappers first, then the built-in ones
                val mappers = ArrayList<SDKDeviceMapper>()
                // getAll gathers every SDKDeviceMapper bound in the loaded modules, while the two
                // built-in mappers are added directly rather than resolved from Koin.
                mappers.addAll(getAll<SDKDeviceMapper>())
                mappers.add(SDKNormalDeviceMapper)
                mappers.add(SDKDeviceWithConfigurationMapper)
                SDKDeviceMapperCollection(mappers)
            }
            single { LogContextFactory(logger) }
        }
    }
}
