/*
 * Supplies a ReadersService from the payments module's Koin context; init and release forward to a
 * KoinComponentHolder whose factory lambda builds InjectedData.
 */
package com.ixvaza.payments.transaction.core.service.reader

import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.koinDI.PaymentsModuleKoinContext
import com.ixvaza.reader.service.ReadersService
import org.koin.core.component.inject

internal object ReaderServiceFactory {

    private class InjectedData : ModuleKoinComponent(PaymentsModuleKoinContext) {
        /**
         * Koin's inject delegate resolves this lazily, on first read rather than at construction.
         */
        val readersService: ReadersService by inject()
    }

    private val holder = KoinComponentHolder { InjectedData() }

    internal fun init() {
        holder.init()
    }

    internal fun release() {
        holder.release()
    }

    fun create(): ReadersService = holder.withInitializationCheck {
        it.readersService
    }
}
