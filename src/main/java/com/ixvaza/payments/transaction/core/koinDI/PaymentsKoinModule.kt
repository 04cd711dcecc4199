/*
 * Builds a Koin module that wires the payments transaction core: money conversion, dispatchers,
 * logging, Bluetooth scanning and lookup of reader configuration bundles. Most bindings are
 * factories, so each injection creates a new instance. Only PhoneStore and LogContextFactory are
 * singles, shared by every consumer. The module must be loaded into a Koin application that has an
 * Android context, because several bindings call androidContext().
 */
package com.ixvaza.payments.transaction.core.koinDI

import android.content.res.Resources
import com.ixvaza.cps.logger.Logger
import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.config.Environment
import com.ixvaza.cps.model.utils.MoneyConverter
import com.ixvaza.cps.others.io.DirectoryProvider
import com.ixvaza.cps.others.io.FileNameValidator
import com.ixvaza.cps.others.io.FileValidator
import com.ixvaza.cps.others.io.FileWrapperFactory
import com.ixvaza.cps.others.io.ZipFileHandler
import com.ixvaza.cps.utils.PhoneStore
import com.ixvaza.cps.utils.coroutines.AndroidDispatcherProvider
import com.ixvaza.cps.utils.coroutines.DispatcherProvider
import com.ixvaza.payments.transaction.core.BuildConfig
import com.ixvaza.payments.transaction.core.configuration.Compilation
import com.ixvaza.payments.transaction.core.processor.TransactionProcessorFactory
import com.ixvaza.payments.transaction.core.transaction.converter.PaymentsMoneyConverter
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.configuration.deserializer.ConfigurationBundleDeserializer
import com.ixvaza.reader.configuration.deserializer.ConfigurationBundleGsonDeserializer
import com.ixvaza.reader.scanner.bluetooth.BluetoothScannerServiceFactory
import com.ixvaza.reader.scanner.bluetooth.scanner.BluetoothDeviceFilterPrefixFactory
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

object PaymentsKoinModule {
    /**
     * isDebug and logger are captured by the module's definitions and used when LogContextFactory
     * is first resolved.
     */
    fun module(
        isDebug: Boolean,
        logger: Logger,
    ): Module = module {
        // Registered as a single, so every injection returns the same PhoneStore object.
        single { PhoneStore }
        factory<Resources> { androidContext().resources }
        // Money is always converted with the Spanish (Argentina) locale, in a new converter each
        // time.
        factory<MoneyConverter> { PaymentsMoneyConverter(Locale("es", "AR")) }
        factory<DispatcherProvider> { AndroidDispatcherProvider() }
        factory { Compilation("34-txSDK") }
        // Resolving Environment throws in any non-release build, so every injection that needs it
        // fails there; release builds always get PROD.
        factory<Environment> {
            if (!BuildConfig.IS_RELEASE) {
                throw IllegalStateException("Environment not defined")
            } else {
                Environment.PROD
            }
        }
        factory { TransactionProcessorFactory(get(), get(), get()) }
        // User reporting is on only when isDebug is false, and the single instance keeps that
        // choice for the life of the Koin container.
        single<LogContextFactory> {
            LogContextFactory(
                logger,
                isUserReportingEnabled = !isDebug,
            )
        }
        // Each resolution creates a separate scope on the Default dispatcher, and nothing in this
        // module cancels it.
        factory { CoroutineScope(Dispatchers.Default) }
        factory<BluetoothScannerServiceFactory> {
            BluetoothScannerServiceFactory(
                context = androidContext(),
                bluetoothScanner = get(),
                permissionChecker = get(),
                logContextFactory = get(),
            )
        }
        factory { BluetoothDeviceFilterPrefixFactory() }
        factory { (FileWrapperFactory(androidContext())) }
        factory { (DirectoryProvider(androidContext())) }
        factory <FileNameValidator>{ (FileValidator()) }
        factory<ConfigurationBundleDeserializer> { ConfigurationBundleGsonDeserializer() }
        factory { (ZipFileHandler()) }
        // The finder's collaborators come from the factory bindings just above, so it gets fresh
        // instances of each one.
        factory {
            ReaderConfigurationBundleFinder(
                directoryProvider = get(),
                fileWrapperFactory = get(),
                configurationBundleDeserializer = get(),
                zipFileHandler = get(),
                fileValidator = get()
            )
        }

    }
}
