/*
 * Builds `SDKReaderConfiguratorImpl` instances from a new reader configurator and a Koin-injected
 * device mapper collection. The injected data sits in a `KoinComponentHolder` whose factory is
 * `InjectedDataInitializer`, and `init` and `release` pass straight to that holder.
 * `createConfigurator` hands a `ConfiguratorCreator` to `withInitializationCheck`, which supplies
 * the held `InjectedData`, so callers are expected to call `init` first.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.ReaderConfiguratorIntentFactory
import com.galvevik.payments.transaction.configuration.koinDI.SDKPaymentsKoinContext
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import org.koin.core.component.inject

object SDKReaderConfiguratorFactory {

    internal object InjectedDataInitializer : () -> InjectedData {
        override fun invoke(): InjectedData {
            return InjectedData()
        }
    }

    internal class InjectedData : ModuleKoinComponent(SDKPaymentsKoinContext) {

        /**
         * Resolved lazily from `SDKPaymentsKoinContext` through `inject`, on first access rather
         * than at construction.
         */
        val deviceMapperCollection: SDKDeviceMapperCollection by inject()

    }

    private val injectedDataHolder: KoinComponentHolder<InjectedData> =
        KoinComponentHolder(koinComponentFactory = InjectedDataInitializer)

    internal fun init() {
        injectedDataHolder.init()
    }

    internal fun release() {
        injectedDataHolder.release()
    }

    /**
     * Holds the listener so the creator can be passed to the holder as a function of
     * `InjectedData` alone.
     */
    internal class ConfiguratorCreator(
        private val listener: SDKReaderConfiguratorListener,
    ) : (InjectedData) -> SDKReaderConfiguratorImpl {
        override fun invoke(injectedData: InjectedData): SDKReaderConfiguratorImpl {
            // Each call builds a new reader configurator from `ReaderConfiguratorIntentFactory`,
            // so configurators never share one.
            return SDKReaderConfiguratorImpl(
                ReaderConfiguratorIntentFactory.createReaderConfigurator(),
                listener,
                injectedData.deviceMapperCollection
            )
        }
    }

    fun createConfigurator(listener: SDKReaderConfiguratorListener): SDKReaderConfigurator {
        return injectedDataHolder.withInitializationCheck(ConfiguratorCreator(listener))
    }

}
