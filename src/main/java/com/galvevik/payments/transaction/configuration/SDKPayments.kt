/*
 * Sets up and tears down the payments SDK as a whole. init refuses to run twice and gathers the
 * Koin modules from the SDK module and every installer. It then initialises the core
 * PaymentsModule and the SDK factories, and finally starts the SDK Koin context. release undoes
 * each of these steps.
 */
package com.galvevik.payments.transaction.configuration

import com.ixvaza.payments.transaction.core.configuration.ApiConfiguration
import com.ixvaza.payments.transaction.core.configuration.PaymentsConfiguration
import com.ixvaza.payments.transaction.core.configuration.PaymentsModule
import com.galvevik.payments.transaction.SDKTransactionIntentFactory
import com.galvevik.payments.transaction.configuration.koinDI.SDKPaymentsKoinContext
import com.galvevik.payments.transaction.configuration.koinDI.TransactionSDKModule
import com.galvevik.payments.transaction.logger.SDKLoggerWrapper
import com.galvevik.payments.transaction.model.exception.SDKAlreadyInitializedException
import com.galvevik.payments.transaction.model.reader.SDKSwipePinDeciderWrapper
import com.galvevik.payments.transaction.model.reader.configuration.SDKReaderConfiguratorFactory
import com.galvevik.payments.transaction.scanService.SDKDeviceScanServiceFactory
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.logger.Level

object SDKPayments {

    fun init(sdkPaymentsConfiguration: SDKPaymentsConfiguration) {
        // The lazy message lambda throws SDKAlreadyInitializedException itself, so callers get
        // that exception instead of IllegalStateException when a Koin app already exists.
        check(SDKPaymentsKoinContext.koinApp == null) { throw SDKAlreadyInitializedException() }

        // Module order is the SDK module first, then each reader installer's modules, then each
        // plugin installer's modules, appended in set iteration order.
        val modules = mutableListOf(
            TransactionSDKModule.module(SDKLoggerWrapper(sdkPaymentsConfiguration.logger))
        ).apply {
            sdkPaymentsConfiguration.readerInstallers.forEach {
                it.install(this)
            }
            sdkPaymentsConfiguration.pluginInstallers.forEach {
                it.install(this)
            }
        }

        // Debug mode is always off here. The built configuration feeds PaymentsModule and also
        // supplies the Android context for Koin.
        buildPaymentsConfiguration(sdkPaymentsConfiguration, false).let {
            PaymentsModule.init(it)
            SDKReaderConfiguratorFactory.init()
            SDKTransactionIntentFactory.init()
            SDKDeviceScanServiceFactory.init()

            // The Koin context starts after the factories' init, and only ERROR-level Koin logs
            // reach the Android log.
            SDKPaymentsKoinContext.init {
                androidLogger(Level.ERROR)
                androidContext(it.context)
                modules(modules)
            }
        }
    }

    /**
     * The core module and the factories are released before the Koin context, which goes last.
     */
    fun release() {
        PaymentsModule.release()
        SDKDeviceScanServiceFactory.release()
        SDKReaderConfiguratorFactory.release()
        SDKTransactionIntentFactory.release()
        SDKPaymentsKoinContext.release()
    }

    /**
     * The swipe PIN decider and logger are wrapped, and each installer contributes only its core
     * installer, collected into a set.
     */
    private fun buildPaymentsConfiguration(
        configuration: SDKPaymentsConfiguration,
        isDebug: Boolean
    ) =
        PaymentsConfiguration.Builder()
            .swipePinDecider(SDKSwipePinDeciderWrapper(configuration.swipePinDecider))
            .pluginInstallers(configuration.pluginInstallers.map { it.pluginModuleInstaller }.toSet())
            .build(
                context = configuration.context,
                readerInstallers = configuration.readerInstallers.map { it.readerModuleInstaller }
                    .toSet(),
                logger = SDKLoggerWrapper(configuration.logger),
                isDebug = isDebug,
                apiConfiguration = ApiConfiguration.Builder()
                    .build(configuration.endpoint),
            )
}
