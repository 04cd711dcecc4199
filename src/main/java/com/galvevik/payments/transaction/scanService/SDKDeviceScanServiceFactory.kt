/*
 * Builds the SDKDeviceScanService from dependencies resolved in SDKPaymentsKoinContext and hands
 * it out through a KoinComponentHolder. InjectedData injects the dispatcher, mapper collection and
 * log factory and creates the service on first access. Repeated create calls served by the same
 * InjectedData therefore share one service. init and release are internal, so the holder's
 * lifecycle is driven from inside the module.
 */
package com.galvevik.payments.transaction.scanService

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.utils.coroutines.DispatcherProvider
import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.service.reader.ReaderServiceFactory
import com.galvevik.payments.transaction.configuration.koinDI.SDKPaymentsKoinContext
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.model.exception.SDKInitializationException
import org.koin.core.component.inject

@Suppress("unused")
object SDKDeviceScanServiceFactory {

    /**
     * The holder receives the exception used by its initialization check and a factory that builds
     * a fresh InjectedData.
     */
    private val holder = KoinComponentHolder(SDKInitializationException(), { InjectedData() })

    fun create(): SDKDeviceScanService = holder.withInitializationCheck { it.scanService }

    private class InjectedData : ModuleKoinComponent(SDKPaymentsKoinContext) {
        private val dispatcherProvider: DispatcherProvider by inject()
        private val mapperCollection: SDKDeviceMapperCollection by inject()
        private val logContextFactory: LogContextFactory by inject()

        /**
         * Built once per InjectedData on first read, which is also when
         * ReaderServiceFactory.create runs.
         */
        val scanService: SDKDeviceScanService by lazy {
            SDKDeviceScanService(
                ReaderServiceFactory.create(),
                dispatcherProvider,
                mapperCollection,
                logContextFactory
            )
        }
    }

    internal fun init() {
        holder.init()
    }

    internal fun release() {
        holder.release()
    }
}
