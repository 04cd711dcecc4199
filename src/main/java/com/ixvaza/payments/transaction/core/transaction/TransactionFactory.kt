/*
 * Builds CardTransaction objects from TransactionData, pulling the reader service, processor
 * factory, token holder and log context factory from the payments module's Koin context. These
 * dependencies sit in an InjectedData instance produced by a KoinComponentHolder, and init and
 * release forward to that holder. createCardTransaction reads them inside the holder's
 * withInitializationCheck block. The transaction type picks which approval converter goes into an
 * otherwise identical CardTransactionImpl.
 */
package com.ixvaza.payments.transaction.core.transaction

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.transaction.TransactionType
import com.ixvaza.cps.services.core.TokenHolder
import com.ixvaza.others.koin.KoinComponentHolder
import com.ixvaza.others.koin.ModuleKoinComponent
import com.ixvaza.payments.transaction.core.koinDI.PaymentsModuleKoinContext
import com.ixvaza.payments.transaction.core.processor.TransactionProcessorFactory
import com.ixvaza.payments.transaction.core.processor.gateway.converter.CancelTransactionProcessorApprovalConverter
import com.ixvaza.payments.transaction.core.processor.gateway.converter.RefundTransactionProcessorApprovalConverter
import com.ixvaza.payments.transaction.core.processor.gateway.converter.SaleTransactionProcessorApprovalConverter
import com.ixvaza.payments.transaction.core.transaction.card.CardTransactionImpl
import com.ixvaza.payments.transaction.model.TransactionData
import com.ixvaza.payments.transaction.transaction.card.CardTransaction
import com.ixvaza.reader.service.ReadersService
import org.koin.core.component.inject

internal object TransactionFactory {

    /**
     * Holds the four dependencies every CardTransactionImpl here needs; each inject delegate
     * resolves lazily on first read.
     */
    private class InjectedData : ModuleKoinComponent(PaymentsModuleKoinContext) {
        val readersService: ReadersService by inject()
        val transactionProcessorFactory: TransactionProcessorFactory by inject()
        val tokenHolder: TokenHolder by inject()
        val logContextFactory: LogContextFactory by inject()
    }

    private val holder = KoinComponentHolder { InjectedData() }

    internal fun init() {
        holder.init()
    }

    internal fun release() {
        holder.release()
    }

    /**
     * Returns a new CardTransactionImpl on each call, and only the approval converter varies: a
     * Refund type, for example, gets a RefundTransactionProcessorApprovalConverter, while the four
     * shared dependencies come from the same InjectedData.
     */
    fun createCardTransaction(transactionData: TransactionData): CardTransaction =
        holder.withInitializationCheck {
            // This when is used as an expression with no else branch, so it compiles only while
            // Sale, Refund and Cancel cover every TransactionType value; adding a type forces a
            // new branch here.
            when (transactionData.type) {
                TransactionType.Sale -> {
                    // A fresh converter instance is created for each transaction rather than
                    // shared between them.
                    CardTransactionImpl(
                        transactionData = transactionData,
                        readersService = it.readersService,
                        transactionProcessorFactory = it.transactionProcessorFactory,
                        transactionProcessorApprovalConverter = SaleTransactionProcessorApprovalConverter(),
                        tokenHolder = it.tokenHolder,
                        logContextFactory = it.logContextFactory,
                    )
                }

                TransactionType.Refund -> {
                    CardTransactionImpl(
                        transactionData = transactionData,
                        readersService = it.readersService,
                        transactionProcessorFactory = it.transactionProcessorFactory,
                        transactionProcessorApprovalConverter = RefundTransactionProcessorApprovalConverter(),
                        tokenHolder = it.tokenHolder,
                        logContextFactory = it.logContextFactory,
                    )
                }

                TransactionType.Cancel -> {
                    CardTransactionImpl(
                        transactionData = transactionData,
                        readersService = it.readersService,
                        transactionProcessorFactory = it.transactionProcessorFactory,
                        transactionProcessorApprovalConverter = CancelTransactionProcessorApprovalConverter(),
                        tokenHolder = it.tokenHolder,
                        logContextFactory = it.logContextFactory,
                    )
                }
            }
        }
}
