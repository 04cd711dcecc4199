/*
 * Starts and stops the payments module as a process-wide singleton. init refuses to run while a
 * Koin app already exists, then initializes the transaction, reader-configurator and
 * reader-service factories and JodaTime. It gathers the core Koin modules, lets reader and plugin
 * installers extend that list, and only then starts the module's own Koin context. release undoes
 * this, using the reader installers that init remembered.
 */
package com.ixvaza.payments.transaction.core.configuration

import com.ixvaza.cps.payments.transaction.pinDecider.PinDeciderModule
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.payments.transaction.core.koinDI.PaymentsKoinModule
import com.ixvaza.payments.transaction.core.koinDI.PaymentsModuleKoinContext
import com.ixvaza.payments.transaction.core.koinDI.RepositoryModule
import com.ixvaza.payments.transaction.core.koinDI.ServiceGeneratorModule
import com.ixvaza.payments.transaction.core.koinDI.ServiceModule
import com.ixvaza.payments.transaction.core.service.reader.ReaderServiceFactory
import com.ixvaza.payments.transaction.core.transaction.TransactionFactory
import com.ixvaza.payments.transaction.core.transaction.reader.configuration.ReaderConfiguratorIntentFactory
import com.ixvaza.payments.transaction.model.exception.AlreadyInitializedException
import com.ixvaza.reader.ReadersModule
import net.danlew.android.joda.JodaTimeAndroid
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level

object PaymentsModule {

    /**
     * Kept so release can call uninstall on the installers that init used; null before the first
     * init.
     */
    private var readerInstallers: Set<ReaderModuleInstaller>? = null

    fun init(paymentsConfiguration: PaymentsConfiguration) {
        // The guard checks the Koin app, not any state held by this object.
        if (PaymentsModuleKoinContext.koinApp != null) {
            throw AlreadyInitializedException()
        }
        TransactionFactory.init()
        ReaderConfiguratorIntentFactory.init()
        ReaderServiceFactory.init()
        JodaTimeAndroid.init(paymentsConfiguration.context)

        val installedModules = mutableListOf(
            PaymentsKoinModule.module(paymentsConfiguration.isDebug, paymentsConfiguration.logger),
            ServiceGeneratorModule.module(paymentsConfiguration.isDebug, paymentsConfiguration.apiConfiguration),
            RepositoryModule.module,
            ServiceModule.module,
            ReadersModule.module(swipePinDecider = paymentsConfiguration.swipePinDecider),
            PinDeciderModule.module
        )
        // Installers receive the mutable list before Koin starts, so any modules they add are
        // loaded together with the core ones.
        paymentsConfiguration.readerInstallers.forEach { it.install(installedModules) }
        paymentsConfiguration.pluginInstallers.forEach { it.install(installedModules) }
        PaymentsModuleKoinContext.init {
            androidLogger(Level.ERROR)
            androidContext(paymentsConfiguration.context)
            modules(installedModules)
        }
        // This is stored only after Koin starts, so if an earlier step throws, release uninstalls
        // nothing.
        readerInstallers = paymentsConfiguration.readerInstallers
    }

    fun release() {
        readerInstallers?.forEach { it.uninstall() }
        TransactionFactory.release()
        ReaderConfiguratorIntentFactory.release()
        ReaderServiceFactory.release()
        // The Koin context is released last, after the installers and factories.
        PaymentsModuleKoinContext.release()
    }
}
