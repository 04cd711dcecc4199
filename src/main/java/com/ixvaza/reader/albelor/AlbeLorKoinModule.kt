/*
 * Declares the dependency-injection bindings for the AlbeLor reader: the configuration and
 * hardware-reader factories, a qualified reader installer, the service adapter, and one Bluetooth
 * MPOSService shared with the service wrapper. Each provider object is a (Scope, ParametersHolder)
 * function. Its return type sets the bound type, and it resolves its constructor arguments from
 * the scope at request time.
 */
package com.ixvaza.reader.albelor

import android.os.Handler
import android.os.Looper
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.albelor.configuration.AlbeLorConfigurationFactory
import com.ixvaza.reader.albelor.hardware.IAlbeLorService
import com.ixvaza.reader.albelor.wrapper.AlbeLorServiceAdapter
import com.ixvaza.reader.albelor.wrapper.AlbeLorServiceWrapper
import com.albelor.xpos.MPOSService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope
import org.koin.dsl.module

object AlbeLorKoinModule {
    /**
     * The custom getter runs on every read, so each access builds and returns a new Module holding
     * the same definitions.
     */
    val module: Module
        get() = module { defineBeans() }

    /**
     * These calls only register definitions, and Koin resolves dependencies lazily when an
     * instance is requested, so this order does not limit which bean can use which.
     */
    private fun Module.defineBeans() {
        readerFactoryDBModuleInjection()

        albeLorInstallerInjection()

        albeLorServiceAdapterInjection()

        mposServiceInjection()

        albeLorServiceWrapperInjection()
    }

    private fun Module.mposServiceInjection() {
        // A single keeps one MPOSService per container, so getInstance runs once and every
        // consumer resolving MPOSService shares that instance.
        single(definition = MPOSServiceProvider)
    }

    private fun Module.albeLorServiceWrapperInjection() {
        single(definition = AlbeLorServiceWrapperProvider)
    }

    private fun Module.albeLorServiceAdapterInjection() {
        // Bound under IAlbeLorService, the provider's declared type, so asking for
        // AlbeLorServiceAdapter directly will not resolve. Each request builds a new adapter.
        factory(definition = AlbeLorServiceAdapterProvider)
    }

    private fun Module.albeLorInstallerInjection() {
        // Qualified by AlbeLorInstaller so this ReaderInstaller can sit beside others; lookups
        // must pass the same qualifier.
        factory(TypeQualifier(AlbeLorInstaller::class), ReaderInstallerProvider)
    }

    private fun Module.readerFactoryDBModuleInjection() {
        factory(definition = ConfigurationFactoryProvider)

        factory(definition = HardwareReaderFactoryProvider)
    }

    private object ConfigurationFactoryProvider :
        (Scope, ParametersHolder) -> AlbeLorConfigurationFactory {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): AlbeLorConfigurationFactory {
            return AlbeLorConfigurationFactory()
        }
    }

    private object HardwareReaderFactoryProvider :
        (Scope, ParametersHolder) -> AlbeLorHardwareReaderFactory {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): AlbeLorHardwareReaderFactory {
            // Each scope.get() infers its type from the matching constructor parameter, and a
            // missing binding fails at request time, not at module load.
            return AlbeLorHardwareReaderFactory(
                scope.get(),
                scope.get(),
                scope.get()
            )
        }
    }

    private object ReaderInstallerProvider :
        (Scope, ParametersHolder) -> ReaderInstaller {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): AlbeLorInstaller = AlbeLorInstaller(
            scope.get(), scope.get(), scope.get(), scope.get()
        )
    }

    private object AlbeLorServiceAdapterProvider :
        (Scope, ParametersHolder) -> IAlbeLorService {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): AlbeLorServiceAdapter = AlbeLorServiceAdapter(
            scope.get(),
            scope.get(),
            scope.get(),
            Handler(Looper.getMainLooper())
        )
    }

    private object MPOSServiceProvider : (Scope, ParametersHolder) -> MPOSService {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): MPOSService = MPOSService.getInstance(MPOSService.CommunicationMode.BLUETOOTH)
    }

    private object AlbeLorServiceWrapperProvider :
        (Scope, ParametersHolder) -> AlbeLorServiceWrapper {
        override fun invoke(
            scope: Scope,
            parameterHolder: ParametersHolder
        ): AlbeLorServiceWrapper = AlbeLorServiceWrapper(
            scope.get<MPOSService>(),
            scope.androidContext()
        )
    }
}
