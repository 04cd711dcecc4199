/*
 * Builds the Koin module that wires up the QPOS reader: configuration factory, PIN texts, hardware
 * reader factory, a qualified ReaderInstaller, the IQposService adapter and its wrapper. Each of
 * these is created fresh on every lookup and takes its dependencies from Koin through get(). All
 * of them share one Bluetooth-mode QPOSService.
 */
package com.ixvaza.reader.qpos

import com.dspread.xpos.QPOSService
import com.ixvaza.reader.hardware.ReaderInstaller
import com.ixvaza.reader.qpos.configuration.QposConfigurationFactory
import com.ixvaza.reader.qpos.hardware.IQposService
import com.ixvaza.reader.qpos.hardware.QposHardwareReaderFactory
import com.ixvaza.reader.qpos.hardware.QposPinTexts
import com.ixvaza.reader.qpos.hardware.QposPinTextsDefault
import com.ixvaza.reader.qpos.wrapper.QposServiceAdapter
import com.ixvaza.reader.qpos.wrapper.QposServiceWrapper
import android.os.Handler
import android.os.Looper
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

object QposKoinModule {
    fun getModule(pinTexts: QposPinTexts? = null) = module {
        factory { QposConfigurationFactory() }
        // Caller-supplied texts take priority; otherwise the default is built from
        // androidContext(), so the Android context must be registered with Koin.
        factory<QposPinTexts> { pinTexts ?: QposPinTextsDefault(androidContext()) }
        factory { QposHardwareReaderFactory(get(), get(), get()) }
        // Registered under the QposInstaller type qualifier, so it is resolved only when that
        // qualifier is requested.
        factory<ReaderInstaller>(qualifier<QposInstaller>()) { QposInstaller(get(), get(), get(), get()) }
        factory<IQposService> {
            // The adapter receives a Handler bound to the main looper, so anything it posts runs
            // on the UI thread.
            QposServiceAdapter(
                get(),
                get(),
                get(),
                get(),
                Handler(Looper.getMainLooper())
            )
        }
        factory { QposServiceWrapper(get(), androidContext()) }
        // As a single, every lookup returns the same QPOSService.
        single { QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH) }
    }
}
