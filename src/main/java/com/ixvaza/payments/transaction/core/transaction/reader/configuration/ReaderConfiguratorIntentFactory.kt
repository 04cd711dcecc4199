/*
 * Builds ReaderConfiguratorIntent instances from services resolved through the payments module's
 * Koin context. A KoinComponentHolder owns an InjectedData instance, and createReaderConfigurator
 * reads the three services from it. The holder's lifetime is started by init and ended by release.
 * Both of these are internal, so only this module can control that lifetime.
 */
package com.ixvaza.payments.transaction.core.transaction.reader.configuration

import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.koinDI.PaymentsModuleKoinContext
import com.ixvaza.payments.transaction.transaction.reader.configuration.ReaderConfiguratorIntent
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.service.ReadersService
import org.koin.core.component.inject

object ReaderConfiguratorIntentFactory {
    /**
     * The lambda tells the holder how to create the InjectedData it keeps.
     */
    private val injectedDataHolder = KoinComponentHolder<InjectedData> { InjectedData() }

    /**
     * Each call returns a new ReaderConfiguratorIntentImpl wired with the holder's current
     * services.
     */
    fun createReaderConfigurator() : ReaderConfiguratorIntent = injectedDataHolder.withInitializationCheck {
        ReaderConfiguratorIntentImpl(
            readersService = it.readersService,
            fileWrapperFactory = it.fileWrapperFactory,
            readerConfigurationBundleFinder = it.readerConfigurationBundleFinder
        )
    }

    internal fun init() {
        injectedDataHolder.init()
    }

    internal fun release() {
        injectedDataHolder.release()
    }

    /**
     * Koin's inject delegates are lazy, so each service is resolved when it is first read rather
     * than when InjectedData is built.
     */
    private class InjectedData : ModuleKoinComponent(PaymentsModuleKoinContext) {
        val readersService by inject<ReadersService>()
        val fileWrapperFactory by inject<FileWrapperFactory>()
        val readerConfigurationBundleFinder by inject<ReaderConfigurationBundleFinder>()
    }
}
