/*
 * Builds SDK transaction intents by mapping SDK transaction data to a core card transaction and
 * wrapping it, with the caller's listener, in SDKTransactionIntentImpl. The mapper collection and
 * log context factory come from Koin through a holder that init and release manage. Building the
 * intent runs inside the holder's initialization check, and SDKPayments.init is what calls init.
 */
package com.galvevik.payments.transaction

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.transaction.TransactionFactory
import com.galvevik.payments.transaction.configuration.koinDI.SDKPaymentsKoinContext
import com.galvevik.payments.transaction.listener.SDKTransactionListener
import com.galvevik.payments.transaction.mapper.SDKDeviceMapperCollection
import com.galvevik.payments.transaction.mapper.asTransactionData
import com.galvevik.payments.transaction.model.SDKTransactionData
import org.koin.core.component.inject

object SDKTransactionIntentFactory {
    fun createTransactionIntent(
        sdkTransactionData: SDKTransactionData,
        listener: SDKTransactionListener
    ): SDKTransactionIntent {
        // Mapping and creating the card transaction happen outside the holder block; only the
        // injected collaborators come from it.
        val cardTransaction =
            TransactionFactory.createCardTransaction(sdkTransactionData.asTransactionData())

        return injectedHolder.withInitializationCheck {
            SDKTransactionIntentImpl(
                cardTransaction = cardTransaction,
                listener = listener,
                mapper = it.deviceMapperCollection,
                logContextFactory = it.logContextFactory
            )
        }
    }

    private val injectedHolder = KoinComponentHolder(
        koinComponentFactory = { InjectedData() }
    )

    internal fun init() = injectedHolder.init()
    internal fun release() = injectedHolder.release()

    /**
     * Collaborators are resolved lazily through by inject() against SDKPaymentsKoinContext.
     */
    private class InjectedData : ModuleKoinComponent(SDKPaymentsKoinContext) {
        val deviceMapperCollection: SDKDeviceMapperCollection by inject()

        val logContextFactory: LogContextFactory by inject()
    }
}
